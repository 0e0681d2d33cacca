/*
 * Drives the client side of the wire protocol. The static connect opens the socket; each request
 * method then writes one or more operations into the write buffer through next() and calls
 * receive(), which sends the buffered packets and walks the reply, dispatching on each operation
 * code. Full write buffers are copied into mPendingPackets until send() writes them all, flagging
 * only the final one as last, while remain() and readPacket() pull reply packets in on demand.
 * Reply handlers leave results in shared fields (mResult, mRows, mText, mLobLength, mBigBuf,
 * mSessionID, the encoders) and in the statement and result set given to receive(), so callers
 * read those fields right after it returns. One request must finish before the next starts, since
 * all requests share the buffers and these fields.
 */
package Telvirel.jdbc.driver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import javax.transaction.xa.Xid;

/**
 * The channel to the server. Requests and replies travel in packets of at most BUFFER_SIZE bytes,
 * each with an int length and a byte that is 1 on the last packet of a request or reply.
 */
class cmp implements cmo
{
    /**
     * Capacity of both cmb buffers and so of each packet body; lobPut also sizes its chunk array
     * by it, and putBuffer splits those chunks across packets by the room left.
     */
    static final int BUFFER_SIZE = 32000;
    /** next() keeps at least this many bytes free, so one fixed-size value always fits. */
    private static final int RESERVE = 64;
    /**
     * Rows asked for by writeFetch when the fetch size is zero or negative.
     */
    static final int DEFAULT_FETCH_SIZE = 64;

    /**
     * Null once close() has run.
     */
    private Socket           mSocket;
    /**
     * Both streams are buffered; send() flushes once per request, and readPacket() reads packet
     * headers and bodies through this one.
     */
    private DataInputStream  mIn;
    private DataOutputStream mOut;
    /**
     * Both buffers are allocated once per channel; copyWriteBuf() copies out and clears the write
     * buffer, and readPacket() refills the read buffer in place.
     */
    private cmb              mWriteBuf = new cmb(BUFFER_SIZE);
    private cmb              mReadBuf  = new cmb(BUFFER_SIZE);
    /** packets of the request being written that are full already */
    private ArrayList        mPendingPackets = new ArrayList();
    /**
     * True when the packet in mReadBuf is the last of the reply; receive() sets it false before
     * reading, and remain() reads another packet only while it is false.
     */
    private boolean          mLastPacketRead = true;

    /**
     * Host and port are kept so cancel() can open a second socket to the same server.
     */
    private String  mHost;
    private int     mPort;
    /**
     * Set from the CONNECTRESULT reply; cancel() sends it to name this session.
     */
    private int     mSessionID;
    /**
     * In seconds; connect multiplies it by 1000 for the socket timeout of the login reply.
     */
    private int     mLoginTimeout;
    /**
     * Seconds since the epoch when the socket was opened, cast to int.
     */
    private int     mTimeStamp;
    private String  mServerVersion;
    /**
     * True only when the server's NLS_NCHAR_LITERAL_REPLACE property is exactly "1".
     */
    private boolean mNliteralReplace = false;
    /**
     * True only while writePrepare writes the SQL text, so getNliteralReplace() can tell SQL text
     * from bind values.
     */
    private boolean mWritingSQL = false;
    /**
     * UTF-8 until the login reply reports the server's character sets, which replace both
     * encoders.
     */
    private ABEncoder mEncoder      = new ABEncoder("UTF-8", false);
    private ABEncoder mEncoderNChar = new ABEncoder("UTF-8", true);
    /**
     * Grown by getBigBuf() and then reused; lobGet returns this same buffer, so the next LOB read
     * overwrites what it holds.
     */
    private ByteBuffer mBigBuf = ByteBuffer.allocate(0);

    /* what the reply being read belongs to */
    private ABStatement mStmt;
    private ABResultSet mRs;
    /**
     * Reset by each receive(): mRows counts FETCHRESULT rows, and mResult counts EXECUTERESULTs or
     * holds an XA return code.
     */
    private int         mRows;
    /**
     * Text of a PLANGET reply; getExplainPlan clears it first, so a reply without one yields null.
     */
    private String      mText;
    private int         mResult;

    /**
     * Instances come only from the static connect().
     */
    private cmp()
    {
    }

    /**
     * Opens the socket to the server.
     */
    static cmp connect(String aHost, int aPort, boolean aPreferIPv6) throws SQLException
    {
        cmp sChannel = new cmp();
        sChannel.mHost = aHost;
        sChannel.mPort = aPort;
        try
        {
            // Takes the first address whose family matches aPreferIPv6, else the first address;
            // e.g. aPreferIPv6 false with addresses [v6, v4] picks the v4 one.
            InetAddress[] sAddrs = InetAddress.getAllByName(aHost);
            InetAddress sAddr = sAddrs[0];
            for (int i = 0; i < sAddrs.length; i++)
            {
                if ((sAddrs[i] instanceof Inet6Address) == aPreferIPv6)
                {
                    sAddr = sAddrs[i];
                    break;
                }
            }
            sChannel.mSocket = new Socket();
            // This connect call has no timeout of its own; the login timeout covers only the login
            // reply.
            sChannel.mSocket.connect(new InetSocketAddress(sAddr, aPort));
            // Nagle's algorithm is off so each flushed request goes out at once.
            sChannel.mSocket.setTcpNoDelay(true);
            sChannel.mIn  = new DataInputStream(new BufferedInputStream(sChannel.mSocket.getInputStream()));
            sChannel.mOut = new DataOutputStream(new BufferedOutputStream(sChannel.mSocket.getOutputStream()));
        }
        catch (UnknownHostException e)
        {
            throw ex.exception((short) 27, SQLStates.msg[27] + " (" + aHost + ")", 0);
        }
        catch (IOException e)
        {
            throw ex.exception((short) 23, SQLStates.msg[23] + " (" + aHost + ":" + aPort + ": " + e.getMessage() + ")", 0);
        }
        // Whole seconds; the int holds them until the count passes Integer.MAX_VALUE.
        sChannel.mTimeStamp = (int)(System.currentTimeMillis() / 1000);
        return sChannel;
    }

    /**
     * Logs in and learns the server's version and character sets.
     */
    void connect(String aDB, String aUser, String aPassword, int aLoginTimeout, Properties aProp) throws SQLException
    {
        mLoginTimeout = aLoginTimeout;
        // Upper-cased so the prefix tests below ignore case.
        String sAutoCommit = aProp.getProperty("auto_commit", "1").toUpperCase();

        // The login and four property queries form one request; the single receive() below reads
        // all their replies, which set mSessionID, mServerVersion, mNliteralReplace and both
        // encoders.
        next(CMO_CONNECT);
        writeString(aDB);
        writeString(aUser);
        writeString(aPassword);
        next(CMO_PROPERTYGET).putShort(CMP_PROPERTY_SERVER_PACKAGE_VERSION);
        next(CMO_PROPERTYGET).putShort(CMP_PROPERTY_NLS_NCHAR_LITERAL_REPLACE);
        next(CMO_PROPERTYGET).putShort(CMP_PROPERTY_NLS_CHARACTERSET);
        next(CMO_PROPERTYGET).putShort(CMP_PROPERTY_NLS_NCHAR_CHARACTERSET);
        // Autocommit is turned off when the value starts with OFF or starts with none of 1, T and
        // O; e.g. "off", "0" and "false" turn it off, while "1", "true" and "on" leave the
        // server's setting.
        if (sAutoCommit.startsWith("OFF")
            || !(sAutoCommit.startsWith("1") || sAutoCommit.startsWith("T") || sAutoCommit.startsWith("O")))
        {
            writeProperty(0, CMP_PROPERTY_AUTOCOMMIT, 0);
        }
        try
        {
            // The timeout applies only to this reply and is cleared afterwards, so later reads
            // wait without limit; a read that times out is already turned into an SQLException
            // inside readPacket(), so the catch covers the setSoTimeout calls.
            mSocket.setSoTimeout(aLoginTimeout > 0 ? aLoginTimeout * 1000 : 0);
            receive(null, null);
            mSocket.setSoTimeout(0);
        }
        catch (IOException e)
        {
            throw broken(e);
        }
    }

    void disconnect(byte aMode) throws SQLException
    {
        next(CMO_DISCONNECT).putByte(aMode);
        try
        {
            receive(null, null);
        }
        finally
        {
            // The socket is closed even when the reply fails, but only for mode 0; other modes
            // leave it open.
            if (aMode == 0)
            {
                close();
            }
        }
    }

    /* == requests of statements == */

    private void writePrepare(ABStatement aStmt, byte aMode) throws SQLException
    {
        // Statement ID, mode and SQL text form one PREPARE operation; writePrepareProtocol treats
        // an ID still 0 after the reply as not prepared.
        next(CMO_PREPARE).putInt(aStmt.getID());
        mWriteBuf.putByte(aMode);
        // Set only around the SQL text so getNliteralReplace() covers it and no bind value; the
        // finally clears it even when encoding throws.
        mWritingSQL = true;
        try
        {
            writeString(aStmt.mSql);
        }
        finally
        {
            mWritingSQL = false;
        }
        // The query timeout goes as a statement property in the same request as the PREPARE.
        if (aStmt.mQueryTimeout > 0)
        {
            writeProperty(aStmt.getID(), CMP_PROPERTY_QUERY_TIMEOUT, aStmt.mQueryTimeout);
        }
    }

    private void writeExecute(ABStatement aStmt, byte aMode)
    {
        next(CMO_EXECUTE).putInt(aStmt.getID());
        mWriteBuf.putByte(aMode);
    }

    private void writeFetch(ABStatement aStmt, short aResultSetID, int aFetchSize)
    {
        next(CMO_FETCH).putInt(aStmt.getID());
        mWriteBuf.putShort(aResultSetID);
        // Zero or negative falls back to DEFAULT_FETCH_SIZE, e.g. 0 sends 64.
        mWriteBuf.putInt(aFetchSize > 0 ? aFetchSize : DEFAULT_FETCH_SIZE);
    }

    /**
     * Writes the bind descriptions that changed and the values of the current parameter row.
     */
    private void writeParams(ABPreparedStatement aStmt) throws SQLException
    {
        // With no parameters nothing is written, and the EXECUTE that follows goes alone.
        if (aStmt.pmeta.getColumnCount() > 0)
        {
            // Bind descriptions are written before the values of the row, all in the same request
            // as the EXECUTE that follows.
            aStmt.pmeta.sendBindInfo(this);
            aStmt.pmeta.write(this);
            aStmt.pmeta.reset();
        }
    }

    /** Direct execute without fetch (statement batches). */
    int exec(ABStatement aStmt) throws SQLException
    {
        // Prepare in EXECDIRECT mode and execute share one request; no FETCH is added.
        writePrepare(aStmt, CMP_PREPARE_MODE_EXECDIRECT);
        writeExecute(aStmt, CMP_EXECUTE_NORMAL_EXECUTE);
        return receive(aStmt, aStmt.mResultSet);
    }

    int writeDirectExecuteAndFetchReq(ABStatement aStmt) throws SQLException
    {
        // A FETCH of result set 0 joins the same request, so the first rows come back with the
        // execute reply in one round trip.
        writePrepare(aStmt, CMP_PREPARE_MODE_EXECDIRECT);
        writeExecute(aStmt, CMP_EXECUTE_NORMAL_EXECUTE);
        writeFetch(aStmt, (short)0, aStmt.getFetchSize());
        return receive(aStmt, aStmt.mResultSet);
    }

    boolean writePrepareProtocol(ABPreparedStatement aStmt) throws SQLException
    {
        // Prepare alone; the reply's PREPARERESULT sets the ID and creates mServerParams, which
        // PRM_GETRESULT records then fill.
        writePrepare(aStmt, CMP_PREPARE_MODE_PREPARE);
        receive(aStmt, null);
        return aStmt.getID() != 0;
    }

    int exec(ABPreparedStatement aStmt) throws SQLException
    {
        // Values, execute and a fetch of result set 0 share one request; the statement must
        // already be prepared or have its PREPARE written ahead in the buffer, as
        // writePrepareExecuteFetchReq does.
        writeParams(aStmt);
        writeExecute(aStmt, CMP_EXECUTE_NORMAL_EXECUTE);
        writeFetch(aStmt, (short)0, aStmt.getFetchSize());
        return receive(aStmt, aStmt.mResultSet);
    }

    int writePrepareExecuteFetchReq(ABPreparedStatement aStmt) throws SQLException
    {
        // The PREPARE stays in the write buffer and goes out with exec's operations in its single
        // receive().
        writePrepare(aStmt, CMP_PREPARE_MODE_PREPARE);
        return exec(aStmt);
    }

    /**
     * Sends every batched parameter row in one array execute. The update count of each row is
     * kept in the parameter metadata; returns the number of rows that got one.
     */
    int execArray(ABPreparedStatement aStmt) throws SQLException
    {
        ABParameterMetaData sMeta = aStmt.pmeta;
        sMeta.sendBindInfo(this);
        // ARRAY_BEGIN, one ARRAY_EXECUTE after each call of write() that returns true, then
        // ARRAY_END, all in one request.
        writeExecute(aStmt, CMP_EXECUTE_ARRAY_BEGIN);
        sMeta.reset();
        while (sMeta.write(this))
        {
            writeExecute(aStmt, CMP_EXECUTE_ARRAY_EXECUTE);
        }
        writeExecute(aStmt, CMP_EXECUTE_ARRAY_END);
        try
        {
            // Each EXECUTERESULT stores its count at index mResult and then increments it, so on
            // failure mResult tells getResultArray how many rows got a count.
            receive(aStmt, null);
        }
        catch (SQLException e)
        {
            // the rows before the rejected one have their counts, the others failed
            throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(),
                                           sMeta.getResultArray(mResult));
        }
        finally
        {
            // Runs on success and failure alike.
            sMeta.reset();
        }
        return mResult;
    }

    int writeFetchRequest(ABResultSet aRs) throws SQLException
    {
        ABStatement sStmt = (ABStatement)aRs.getStatement();
        // The result set's statement names the server statement, and the fetched rows go into aRs.
        writeFetch(sStmt, aRs.getResultSetID(), aRs.getFetchSize());
        return receive(sStmt, aRs);
    }

    void meta(ABResultSet aRs) throws SQLException
    {
        ABStatement sStmt = (ABStatement)aRs.getStatement();
        // COL_GETRESULT records in the reply add the columns to aRs's table metadata.
        next(CMO_COL_GET).putInt(sStmt.getID());
        mWriteBuf.putShort(aRs.getResultSetID());
        receive(sStmt, aRs);
    }

    void close(ABResultSet aRs) throws SQLException
    {
        next(CMO_FREE).putInt(aRs.getStatementID());
        // The byte after the ID is 0 here and 1 in free(), the only difference between the two
        // requests.
        mWriteBuf.putByte((byte)0);
        receive(null, null);
    }

    void free(ABStatement aStmt) throws SQLException
    {
        next(CMO_FREE).putInt(aStmt.getID());
        mWriteBuf.putByte((byte)1);
        receive(null, null);
    }

    /**
     * Asks the server, over a socket of its own, to stop the statement this session runs.
     */
    void cancel(int aStmtID) throws SQLException
    {
        // A separate channel, on the same address family as this socket, carries the request so
        // this channel's buffers and reply fields stay untouched.
        cmp sChannel = connect(mHost, mPort, mSocket.getInetAddress() instanceof Inet6Address);
        try
        {
            // The session ID from this channel's login names the session whose statement is to
            // stop.
            sChannel.next(CMO_CANCEL).putInt(mSessionID);
            sChannel.mWriteBuf.putInt(aStmtID);
            sChannel.receive(null, null);
        }
        finally
        {
            // The second socket is closed whatever the reply.
            sChannel.close();
        }
    }

    String getExplainPlan(int aStmtID) throws SQLException
    {
        next(CMO_PLANGET).putInt(aStmtID);
        mText = null;
        receive(null, null);
        return mText;
    }

    void setProperty(byte aID, byte aValue) throws SQLException
    {
        // Statement ID 0 as in the login request; the byte value widens to int.
        writeProperty(0, aID, aValue);
        receive(null, null);
    }

    void setProperty(int aStmtID, byte aID, int aValue) throws SQLException
    {
        writeProperty(aStmtID, aID, aValue);
        receive(null, null);
    }

    private void writeProperty(int aStmtID, byte aID, int aValue)
    {
        // The property ID byte is written as a short.
        next(CMO_PROPERTYSET).putShort(aID);
        mWriteBuf.putInt(aStmtID);
        mWriteBuf.putInt(aValue);
    }

    void transaction(byte aOp) throws SQLException
    {
        next(CMO_TRANSACTION).putByte(aOp);
        receive(null, null);
    }

    /* == XA: the request goes out and the server's answer comes back == */

    private void writeXa(byte aOp, Xid aXid, byte aFuncID, int aRmid, long aFlags, long aArg) throws SQLException
    {
        // Function ID, resource manager ID, flags and argument follow the op code; an XID, when
        // given, goes as its own operation with its format ID and both IDs as pieced byte buffers.
        next(aOp).putByte(aFuncID);
        mWriteBuf.putInt(aRmid);
        mWriteBuf.putLong(aFlags);
        mWriteBuf.putLong(aArg);
        if (aXid != null)
        {
            next(CMO_XA_XID).putInt(aXid.getFormatId());
            putBuffer(ByteBuffer.wrap(aXid.getGlobalTransactionId()));
            putBuffer(ByteBuffer.wrap(aXid.getBranchQualifier()));
        }
        // An XARESULT in the reply sets mResult, which xa_exec_conn and xa_trans return; receive()
        // resets it to 0 first.
        receive(null, null);
    }

    int xa_exec_conn(Xid aXid, byte aFuncID, int aRmid, long aFlags, long aArg) throws SQLException
    {
        writeXa(CMO_XA_OP, aXid, aFuncID, aRmid, aFlags, aArg);
        return mResult;
    }

    int xa_trans(Xid aXid, byte aFuncID, int aRmid, long aFlags, long aArg) throws SQLException
    {
        writeXa(CMO_XA_TRANS, aXid, aFuncID, aRmid, aFlags, aArg);
        return mResult;
    }

    Xid[] xa_recover(int aRmid, long aFlags, long aArg) throws SQLException
    {
        // Sent with no XID and function ID 0.
        writeXa(CMO_XA_OP, null, (byte)0, aRmid, aFlags, aArg);
        return new Xid[0];
    }

    /* == LOB locators: the value behind a locator the server handed out (tag 23) == */

    /** the length a LOBGETSIZE or LOBPUTEND reply gave */
    private long mLobLength;

    /** The length of a LOB: bytes of a BLOB, characters of a CLOB. */
    long lobSize(long aLocator) throws SQLException
    {
        // The LOBGETSIZERESULT handler stores the length in mLobLength.
        next(CMO_LOBGETSIZE).putLong(aLocator);
        receive(null, null);
        return mLobLength;
    }

    /**
     * At most aLength bytes (BLOB) or characters (CLOB, sent in the database character set) from
     * aOffset (0-based); they are in the returned buffer from position 0 to its limit.
     */
    ByteBuffer lobGet(long aLocator, long aOffset, int aLength) throws SQLException
    {
        next(CMO_LOBGET).putLong(aLocator);
        mWriteBuf.putLong(aOffset);
        mWriteBuf.putInt(aLength);
        // The LOBGETRESULT handler reads the data into mBigBuf through get(), sized by the length
        // the reply gives.
        receive(null, null);
        return mBigBuf;
    }

    /**
     * aLength bytes of aIn (fewer if it ends first) replace the value from aOffset on, one LOBPUT
     * per wire buffer. Returns the new length.
     */
    long lobPut(long aLocator, long aOffset, InputStream aIn, int aLength) throws SQLException
    {
        byte[] sChunk = new byte[BUFFER_SIZE];
        int sRead;
        next(CMO_LOBPUTBEGIN).putLong(aLocator);
        mWriteBuf.putLong(aOffset);
        try
        {
            // Stops once aLength bytes are sent or read() returns 0 or -1; e.g. aLength 70000
            // reads at most 32000, then 32000, then 6000.
            while (aLength > 0 && (sRead = aIn.read(sChunk, 0, Math.min(aLength, sChunk.length))) > 0)
            {
                next(CMO_LOBPUT).putLong(aLocator);
                // putBuffer may split one chunk over several packets.
                putBuffer(ByteBuffer.wrap(sChunk, 0, sRead));
                aLength -= sRead;
            }
        }
        catch (IOException e)
        {
            // the request is dropped unsent
            mPendingPackets.clear();
            // Both the full packets and the partial buffer are discarded so the next request
            // starts empty.
            mWriteBuf.buffer().clear();
            throw ex.exception((short) 19, e.toString(), 0);
        }
        // Nothing has been sent yet: begin, every piece and end go out as one request, whose
        // LOBPUTENDRESULT sets mLobLength.
        next(CMO_LOBPUTEND).putLong(aLocator);
        receive(null, null);
        return mLobLength;
    }

    void lobFree(long aLocator) throws SQLException
    {
        next(CMO_LOBFREE).putLong(aLocator);
        receive(null, null);
    }

    /* == state == */

    int timeout() throws SQLException
    {
        // The login timeout in seconds as passed to connect.
        return mLoginTimeout;
    }

    int getTimeStamp()
    {
        return mTimeStamp;
    }

    String getServerVersion()
    {
        return mServerVersion;
    }

    ABEncoder getEncoder()
    {
        return mEncoder;
    }

    ABEncoder getEncoderNChar()
    {
        return mEncoderNChar;
    }

    ABEncoder getEncoderNliteral()
    {
        // N-literals use the national character set encoder, the same object getEncoderNChar
        // returns.
        return mEncoderNChar;
    }

    /** N-literals are replaced only in the SQL text, when the server asks for it. */
    boolean getNliteralReplace()
    {
        return mNliteralReplace && mWritingSQL;
    }

    ByteBuffer getBigBuf(int aSize)
    {
        // Reallocated only when too small, so capacity never shrinks; clear() sets the limit to
        // the capacity, not to aSize.
        if (mBigBuf.capacity() < aSize)
        {
            mBigBuf = ByteBuffer.allocate(aSize);
        }
        mBigBuf.clear();
        return mBigBuf;
    }

    /* == the wire == */

    /**
     * The write buffer with room for at least one fixed-size value; a full buffer goes out first
     * as a packet that is not the last of its request.
     */
    cmb next()
    {
        // Any fixed-size value written after this call fits; byte arrays go through putBuffer,
        // which calls next() for each piece.
        if (mWriteBuf.remaining() < RESERVE)
        {
            // The full buffer is copied and cleared; the copy waits in mPendingPackets until
            // send().
            mPendingPackets.add(copyWriteBuf());
        }
        return mWriteBuf;
    }

    cmb next(byte aOp)
    {
        cmb sBuf = next();
        sBuf.putByte(aOp);
        return sBuf;
    }

    cmb setAny(byte aTag)
    {
        // A type tag is written as an operation byte, so it also gets room from next().
        return next(aTag);
    }

    byte getAny() throws SQLException
    {
        // Reads one byte, pulling in the next packet when the current one is used up.
        return remain().get();
    }

    /**
     * The read buffer; when all of it has been read, the next packet of the reply is read in.
     * After the last packet it stays empty (a NULL value may end the reply).
     */
    cmb remain() throws SQLException
    {
        if (mReadBuf.remaining() == 0 && !mLastPacketRead)
        {
            readPacket();
        }
        return mReadBuf;
    }

    void putBuffer(ByteBuffer aBuf)
    {
        // The duplicate leaves aBuf's position and limit unchanged; from an empty buffer, 70000
        // bytes go as pieces of 31993, 31993 and 6014 bytes, each after its 7-byte header.
        ByteBuffer sBuf = aBuf.duplicate();
        while (next().put(sBuf));
    }

    void get(ByteBuffer aBuf) throws SQLException
    {
        boolean sNext;
        aBuf.clear();
        do
        {
            cmb sBuf = remain();
            // The offset is read and ignored, so pieces are appended in the order they arrive.
            sBuf.intValue();
            int sSize = sBuf.shortValue();
            // A last flag of 0 means another piece follows, perhaps in the next packet, which
            // remain() reads in.
            sNext = (sBuf.get() == 0);
            if (sSize > 0)
            {
                int sLimit = sBuf.limit();
                // The read buffer's limit is narrowed to the piece so exactly sSize bytes are
                // copied, then restored; aBuf needs room for every piece, or put throws
                // BufferOverflowException.
                aBuf.put(sBuf.limit(sBuf.position() + sSize));
                sBuf.limit(sLimit);
            }
        } while (sNext);
        aBuf.flip();
    }

    void in_get(ByteBuffer aBuf) throws SQLException
    {
        cmb sBuf = remain();
        // A single int length, then that many bytes from the packet holding them, with none of the
        // piece headers that get() reads.
        int sSize = sBuf.intValue();
        sBuf = remain();
        int sLimit = sBuf.limit();
        aBuf.clear();
        aBuf.put(sBuf.limit(sBuf.position() + sSize));
        sBuf.limit(sLimit);
        aBuf.flip();
    }

    private void writeString(String aValue) throws SQLException
    {
        // Null is written as an empty string.
        new ABString(mEncoder, aValue == null ? "" : aValue).write(this);
    }

    private String readString() throws SQLException
    {
        // Decoded with the current database character set, which the login reply may have
        // replaced.
        ABString sStr = new ABString(mEncoder, 0);
        sStr.readBig(this);
        return sStr.toString();
    }

    private byte[] copyWriteBuf()
    {
        ByteBuffer sBuf = mWriteBuf.buffer();
        // Only the bytes written so far become the packet.
        byte[] sPacket = new byte[sBuf.position()];
        System.arraycopy(sBuf.array(), 0, sPacket, 0, sPacket.length);
        sBuf.clear();
        return sPacket;
    }

    /**
     * Sends the request written so far.
     */
    private void send() throws SQLException
    {
        // The current buffer, even when empty, becomes the final packet.
        mPendingPackets.add(copyWriteBuf());
        try
        {
            ex.test(mSocket == null, (short) 26);
            for (int i = 0; i < mPendingPackets.size(); i++)
            {
                byte[] sPacket = (byte[])mPendingPackets.get(i);
                // Each packet is an int length, a flag that is 1 on the last packet of the request
                // and 0 before it, then the body; e.g. three packets carry flags 0, 0, 1.
                mOut.writeInt(sPacket.length);
                mOut.writeByte(i == mPendingPackets.size() - 1 ? 1 : 0);
                mOut.write(sPacket);
            }
            mOut.flush();
        }
        catch (IOException e)
        {
            throw broken(e);
        }
        finally
        {
            // Cleared on failure too, so a broken send leaves no packets behind.
            mPendingPackets.clear();
        }
    }

    private void readPacket() throws SQLException
    {
        ex.test(mLastPacketRead, (short) 28);
        try
        {
            // The header mirrors send(): length, then a flag that is 1 on the last packet.
            int sLength = mIn.readInt();
            mLastPacketRead = (mIn.readByte() == 1);
            ByteBuffer sBuf = mReadBuf.buffer();
            sBuf.clear();
            // The body fills the backing array from index 0 and the limit is set to its length,
            // leaving the buffer ready to read.
            mIn.readFully(sBuf.array(), 0, sLength);
            sBuf.limit(sLength);
        }
        catch (IOException e)
        {
            throw broken(e);
        }
    }

    private SQLException broken(IOException aException)
    {
        // A read that timed out gets code 25 and any other I/O failure 24; the socket is closed
        // either way.
        short sCode = (aException instanceof SocketTimeoutException) ? (short) 25 : (short) 24;
        close();
        return ex.exception(sCode, SQLStates.msg[sCode] + " (" + aException.getMessage() + ")", 0);
    }

    private void close()
    {
        try
        {
            if (mSocket != null)
            {
                mSocket.close();
            }
        }
        catch (IOException e)
        {
            // the socket is gone either way
        }
        // Nulled so send() can tell that the channel is closed.
        mSocket = null;
    }

    private BindMeta readBindMeta(short aNo) throws SQLException
    {
        cmb sBuf = mReadBuf;
        BindMeta sMeta = new BindMeta(aNo);
        int sType = sBuf.intValue();
        int sPrecision = sBuf.intValue();
        int sDataPrecision = sPrecision;
        // For types 1 and 12 the data precision is scaled by the encoder's widest character; e.g.
        // precision 10 at up to 3 bytes per character gives 30.
        if (sType == 1 || sType == 12)
        {
            sDataPrecision = sPrecision * mEncoder.maxBytesPerChar();
        }
        sMeta.setDataType(sType, sPrecision, sDataPrecision);
        sMeta.mPrecision = sPrecision;
        sMeta.setScale(sBuf.intValue());
        return sMeta;
    }

    private ABResultSetMetaData tableMeta(ABResultSet aRs) throws SQLException
    {
        aRs.checkAndAllocateMeta();
        return aRs.getTableMetaData();
    }

    /**
     * Sends the request and reads the whole reply. A server error is raised once the reply has
     * been read to its end. Returns the number of rows fetched.
     */
    private int receive(ABStatement aStmt, ABResultSet aRs) throws SQLException
    {
        // The first server error is kept and later ones are chained to it, so the rest of the
        // reply is still read and the stream stays in step for the next request.
        SQLException sError = null;
        cmb sBuf;
        boolean sExecuted = false;

        mStmt = aStmt;
        mRs   = aRs;
        mRows = 0;
        mResult = 0;
        send();
        // An empty read buffer with mLastPacketRead false makes the loop read the first packet.
        mReadBuf.buffer().clear().limit(0);
        mLastPacketRead = false;

        // Runs until the last packet has been used up.
        while (mReadBuf.remaining() > 0 || !mLastPacketRead)
        {
            if (mReadBuf.remaining() == 0)
            {
                readPacket();
                continue;
            }
            // an operation's fixed fields come in the packet of its code
            byte sOp = getAny();
            sBuf = mReadBuf;
            switch (sOp)
            {
                case CMO_ERRORRESULT:
                {
                    sBuf.get();
                    int sVendor = sBuf.intValue();
                    // The first string is read and dropped; the second is the message.
                    readString();
                    String sMsg = readString();
                    if (sError == null)
                    {
                        sError = ex.exception((short) 0, sMsg, sVendor);
                    }
                    else
                    {
                        sError.setNextException(ex.exception((short) 0, sMsg, sVendor));
                    }
                    break;
                }
                case CMO_MESSAGE:
                {
                    // a server message becomes a warning of the statement being executed
                    ABString sText = new ABString(mEncoder, BUFFER_SIZE);
                    sText.readWarning(this);
                    if (mStmt != null)
                    {
                        // Warnings that arrive with no statement are dropped.
                        mStmt.mWarnings.warning((short) 125, sText.toString());
                    }
                    break;
                }
                case CMO_CONNECTRESULT:
                    mSessionID = sBuf.intValue();
                    break;
                case CMO_PROPERTYGETRESULT:
                {
                    short sID = sBuf.shortValue();
                    String sValue = readString();
                    switch (sID)
                    {
                        case CMP_PROPERTY_SERVER_PACKAGE_VERSION:
                            mServerVersion = sValue;
                            break;
                        case CMP_PROPERTY_NLS_NCHAR_LITERAL_REPLACE:
                            mNliteralReplace = "1".equals(sValue);
                            break;
                        case CMP_PROPERTY_NLS_CHARACTERSET:
                            mEncoder = new ABEncoder(sValue, false);
                            break;
                        case CMP_PROPERTY_NLS_NCHAR_CHARACTERSET:
                            mEncoderNChar = new ABEncoder(sValue, true);
                            break;
                    }
                    break;
                }
                case CMO_PREPARERESULT:
                {
                    // mStmt must be set here, so any request that can get a PREPARERESULT passes
                    // its statement to receive().
                    mStmt.mID = sBuf.intValue();
                    sBuf.intValue();
                    // A new parameter metadata of sParams entries replaces the old one; the
                    // PRM_GETRESULT records that follow fill it.
                    short sParams = sBuf.shortValue();
                    sBuf.shortValue();
                    if (mStmt instanceof ABPreparedStatement)
                    {
                        ((ABPreparedStatement)mStmt).mServerParams = new ABParameterMetaData(mStmt, sParams);
                    }
                    break;
                }
                case CMO_PRM_GETRESULT:
                {
                    sBuf.intValue();
                    short sNo = sBuf.shortValue();
                    BindMeta sMeta = readBindMeta(sNo);
                    sMeta.setInOutType(sBuf.get());
                    sMeta.setNullableFlag(sBuf.get());
                    String sName = readString();
                    sMeta.setColumnName(sName == null ? "" : sName);
                    ((ABPreparedStatement)mStmt).mServerParams.getMetaColumn(sNo).set(sMeta);
                    ((ABPreparedStatement)mStmt).mServerParams.setColumnName(sNo, sMeta.getName());
                    break;
                }
                case CMO_COL_GETRESULT:
                {
                    sBuf.intValue();
                    short sNo = sBuf.shortValue();
                    BindMeta sMeta = readBindMeta(sNo);
                    sMeta.setNullableFlag(sBuf.get());
                    String sName = readString();
                    String sTable = readString();
                    sMeta.setColumnName(sName == null ? "" : sName);
                    // Columns are added in the order their records arrive.
                    tableMeta(mRs).allocAndAddMetaColumn(sMeta);
                    // Types -8 and -9 get the national character set encoder.
                    if (sMeta.getDataType() == -8 || sMeta.getDataType() == -9)
                    {
                        sMeta.setEncoder(mEncoderNChar);
                    }
                    // The table name of column 1 becomes the statement's base table name.
                    if (sNo == 1)
                    {
                        mStmt.mBaseTableName = (sTable == null) ? "" : sTable;
                    }
                    break;
                }
                case CMO_COL_GETRESULTLIST:
                    sBuf.intValue();
                    sBuf.shortValue();
                    tableMeta(mRs);
                    break;
                case CMO_DATA_OUT:
                {
                    sBuf.intValue();
                    short sNo = sBuf.shortValue();
                    ((ABPreparedStatement)mStmt).pmeta.getMetaColumn(sNo).readDataFromCM(this, 0);
                    break;
                }
                case CMO_EXECUTERESULT:
                    sBuf.intValue();
                    mStmt.mUpdateCount = sBuf.longValue();
                    mStmt.mResultSetCount = sBuf.shortValue();
                    if (mStmt instanceof ABPreparedStatement)
                    {
                        ((ABPreparedStatement)mStmt).pmeta.setUpdateCount(mStmt.mUpdateCount, mResult);
                    }
                    mResult++;
                    sExecuted = true;
                    break;
                case CMO_FETCHBEGINRESULT:
                    sBuf.intValue();
                    sBuf.shortValue();
                    mRs.setState(ABResultSet.RESULT_SET_BEGIN_STATE);
                    break;
                case CMO_FETCHRESULT:
                {
                    // One FETCHRESULT carries one row, each column read in turn into row index
                    // mRows; e.g. the third row of a reply goes to index 2.
                    int sColumns = mRs.getColumnCount();
                    for (int i = 1; i <= sColumns; i++)
                    {
                        mRs.getMetaColumn(i).readDataFromCM(this, mRows);
                    }
                    mRows++;
                    break;
                }
                case CMO_FETCHENDRESULT:
                    sBuf.intValue();
                    sBuf.shortValue();
                    mRs.setState(ABResultSet.RESULT_SET_END_STATE);
                    break;
                case CMO_PLANGETRESULT:
                    sBuf.intValue();
                    mText = readString();
                    break;
                case CMO_XARESULT:
                    mResult = sBuf.intValue();
                    break;
                case CMO_LOBGETSIZERESULT:
                case CMO_LOBPUTENDRESULT:
                    sBuf.longValue();
                    mLobLength = sBuf.longValue();
                    break;
                case CMO_LOBGETRESULT:
                    sBuf.longValue();
                    get(getBigBuf(sBuf.intValue()));
                    break;
                case CMO_LOBPUTBEGINRESULT:
                    sBuf.longValue();
                    break;
                case CMO_DISCONNECTRESULT:
                case CMO_PROPERTYSETRESULT:
                case CMO_FREERESULT:
                case CMO_CANCELRESULT:
                case CMO_TRANSACTIONRESULT:
                case CMO_LOBFREERESULT:
                    break;
                default:
                    // An operation code not listed closes the socket.
                    close();
                    ex.exception((short) 28);
            }
        }
        // The fetch position is set only after an execute whose statement reported result sets,
        // with mRows rows buffered.
        if (sExecuted && mRs != null && mStmt.mResultSetCount > 0)
        {
            mRs.initFetchPosition(mRows);
        }
        if (sError != null)
        {
            throw sError;
        }
        return mRows;
    }
}

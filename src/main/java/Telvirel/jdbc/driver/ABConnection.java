package Telvirel.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Telvirel 서버와의 JDBC Connection.
 */
public class ABConnection implements cm, SQLStates, Connection, ABXAConsts, ABTypes {
    //-------------------------------------
    // explain plan 기능 제공
    //-------------------------------------

    public static final int EXPLAIN_PLAN_OFF = 0;

    /**
     * connecion.setExplainPlan(true)와 connecion.setExplainPlan(ABConnection.EXPLAIN_PLAN_ON);
     * 와 같은 의미
     */
    public static final int EXPLAIN_PLAN_ON = 1;

    public static final int EXPLAIN_PLAN_ONLY = 2;

    //-------------------------------------
    //-------------------------------------

    /**
     * 서버와의 통신 채널
     */
    private cmp mChannel;

    /**
     * 链接到的数据库名
     */
    private String mDBN = "JDBC";

    private ABPooledConnection mPooledConn;

    private Properties mProp;

    //-------------------------------------
    // mTxIsolation VARIABLE
    //-------------------------------------
    static final int DEFAULT_TRANSACTION_ISOLATION = Connection.TRANSACTION_READ_COMMITTED;
    private int mTxIsolation = DEFAULT_TRANSACTION_ISOLATION;

    //-------------------------------------
    // XA VARIABLE
    //-------------------------------------
    private boolean isXaOpened = false;
    private boolean isXaStarted = false;
    private boolean isAutoCommit = true;

    //-------------------------------------
    // FAIL OVER CALLBACK, CTF를 위한 변수들
    //-------------------------------------
    private ABFailOverCallback mFailOverCallback = new ABDummyFailOverCallback();
    private Object mAppContext = null;
    private ABAlternateServer mCurrentServer = null;
    private ABAlternateServer mPrimaryServer = null;
    private int mFailOverCallbackState = 10;
    private ArrayList mAvailableServerLst = null;
    private ArrayList mUnAvailableServerLst = null;

    //---------------------------
    // STF logic 시 statement를 닫기 위해 statement를 가지고 있는
    // ArrayList
    //---------------------------
    private ArrayList mStatementLst = null;
    
    private boolean mCalledMethodClose = false;
    private ex mWarnings = new ex();

    private int mUID;
    private static int cUID = 0;

    private ABDatabaseMetaData mDBMeta = null;

    ABConnection(Properties aProp) throws SQLException {
        String sHost = "localhost";
        String sUID = "SYS";
        String sPWD = "";

        String sAlternateServer = null;
        int sPort = 20300;

        String sPortNumberStr = null;
        Properties sEnvProperties = null;

        // The caller's properties become the defaults of a new Properties. Values cached by
        // getProperty() land here and never change the caller's object.
        mProp = new Properties(aProp);
        
        // 포트가 지정되지 않았으면 환경 변수에서 읽는다.
        if (mProp.getProperty("port") == null) {
            // 환경변수에서 포트번호를 읽어들인다.
            sEnvProperties = ABOSEnvironment.get();
            
            // Port precedence: an explicit "port" property first, then TELVIREL_PORT_NO from the
            // environment, then 20300. A non-numeric value from either source throws
            // NumberFormatException rather than SQLException.
            sPortNumberStr = sEnvProperties.getProperty("TELVIREL_PORT_NO");
            if (sPortNumberStr == null) {
                sPort = getProperty("port", 20300);
            } else {
                sPort = Integer.parseInt(sPortNumberStr);
            }
            
        } else {
            sPort = Integer.parseInt(mProp.getProperty("port"));
        }

        // Ports below 1024 are reported with code 84.
        ex.test(sPort < 1024, (short) 84);

        mDBN     = getProperty("database",     mDBN);
        sUID     = getProperty("user",         sUID);
        sPWD     = getProperty("password",     sPWD);
        sHost    = getProperty("server",       sHost);
        isAutoCommit = getProperty("auto_commit",  true);

        // prefer_ipv6 property 처리
        boolean sPreferIPv6 = false;
        String sPropValue = mProp.getProperty("prefer_ipv6", "FALSE");
        if (sPropValue.toUpperCase().equals("TRUE") || sPropValue.startsWith("1")) {
            sPreferIPv6 = true;
        }
        // fail over 서버 리스트를 생성한다.
        sAlternateServer = aProp.getProperty("alternateservers");
        mAvailableServerLst = new ArrayList();
        if (sAlternateServer != null) {
            mAvailableServerLst = ABFailOverServersBuilder.build(aProp.getProperty("alternateservers"));
        }

        // UnAvailableServer List 초기화
        mUnAvailableServerLst = new ArrayList();
        // FAIL OVER 도중 에러 처리를 위한 STATEMENT LIST를 생성
        mStatementLst = new ArrayList();
        
        // Primary Server 정보 저장
        mAvailableServerLst.add(0, new ABAlternateServer(sHost, sPort));

        // With loadbalance the first server may be an alternate, and that server, not host/port,
        // is recorded as primary below.
        if (getProperty("loadbalance", false) == true) {
            mCurrentServer = chooseServer();
        } else {
            mCurrentServer = new ABAlternateServer(sHost, sPort);
        }

        // Primary 서버를 저장한다.
        setPrimaryServer(mCurrentServer);

        // A server that refuses the socket fails over as a failed login does.
        try {
            mChannel = cmp.connect(mCurrentServer.getServer(), mCurrentServer.getPortNo()
                    , sPreferIPv6);
        } catch (SQLException e) {
            tryCTF(sUID, sPWD, e);
        }

        connect(sUID, sPWD);

        int sIsolationLevel = getProperty("ISOLATION_LEVEL", Connection.TRANSACTION_READ_COMMITTED);
        // Only validates the configured level. READ_UNCOMMITTED reports code 103, any unknown
        // value reports 107, and the three supported levels pass. mTxIsolation keeps
        // READ_COMMITTED and nothing is sent to the server.
        switch(sIsolationLevel) {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
            ex.exception((short) 103);

        default:
             ex.exception((short) 107);
             break;

        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
            break;
        }
        mTxIsolation = DEFAULT_TRANSACTION_ISOLATION;
    } // end of ABConnection constructor

    /**
     * Construct an ABConnection with the connection properties and
     * the Fail-Over list.
     */
    ABConnection(Properties aProp
                             , ArrayList aAvailableServerLst
                             , ArrayList aUnAvailableServerLst) throws SQLException {

        String sUID = "SYS";
        String sPWD = "";

        // Available Server List를 설정한다.
        if ( aAvailableServerLst.isEmpty() ) {
            // Available Server List가 비었을 때는 설정을 할 수 없다.
            ex.exception((short) 23);
        } else {
            mProp = new Properties(aProp);
    
            // Both lists are copied, so failover moves on this connection never change the
            // caller's lists.
            mAvailableServerLst = new ArrayList(aAvailableServerLst);
    
            // UnAvailable Server List를 설정한다.
            mUnAvailableServerLst = new ArrayList(aUnAvailableServerLst);

            // FAIL OVER 도중 에러 처리를 위한 STATEMENT LIST를 생성
            mStatementLst = new ArrayList();
    
            mDBN = getProperty("database", mDBN);
            sUID = getProperty("user",     sUID);
            sPWD = getProperty("password", sPWD);
            isAutoCommit = getProperty("auto_commit", true);
    
            // prefer_ipv6 property 처리
            boolean sPreferIPv6 = false;
            String sPropValue = mProp.getProperty("prefer_ipv6", "FALSE");
            if (sPropValue.toUpperCase().equals("TRUE") || sPropValue.startsWith("1")) {
                sPreferIPv6 = true;
            }
    
            mCurrentServer = chooseServer();
            mChannel = cmp.connect(mCurrentServer.getServer(), mCurrentServer.getPortNo()
                                   , sPreferIPv6);
    
            connect(sUID, sPWD);
        }
    } // end of ABConnection constructor


    /**********************************
     * cancel using cancel command*
     *
     * @param stmt 취소할 Statement
     *********************************/
    void cancel(ABStatement stmt) throws SQLException {
        // 실패하면 STF를 시도한다.
        try {
            // Cancels by statement ID on this connection's channel. A failure goes through session
            // failover.
            mChannel.cancel(stmt.getID());
        } catch(SQLException e) {
            trySTF(e);
        }
    }

    /**
     * Session failover runs only when SESSIONFAILOVER is on, alternateservers is set, the error
     * qualifies for failover and the callback state is still 10 (its initial value). In every
     * other case the original exception is rethrown unchanged.
     */
    public void trySTF(SQLException e) throws SQLException {
        boolean sFailOverEnable;
        boolean sSTFSuccess;
        String sErrorStr;
        String sSQLState;

        sFailOverEnable = getProperty("SESSIONFAILOVER", false);

        if( sFailOverEnable == false || mProp.getProperty("alternateservers") == null) {
            throw e;
        }

        if( ABFailOver.isNeedToFailOver(e) == true) {
            // STF 수행 중 작업을 수행했을 때 예외처리
            if(mFailOverCallbackState == 10) {
                sSTFSuccess = ABFailOver.doSTF(this, mProp);
            } else {
                throw e;
            }

            if( sSTFSuccess == false ) {
                throw e;
            }
            else {    
                // Even a successful failover is surfaced to the caller as code 123. The message is
                // msg[123] + " (" + SQLState + " : " + original message + ")", so the caller knows
                // the interrupted work did not complete.
                sErrorStr = e.getMessage();
                sSQLState = e.getSQLState();
                // fail over가 수행되었음을 예외로 알린다.
                ex.exception((short) 123
                                , SQLStates.msg[123]
                                  + " (" + sSQLState
                                  + " : " + sErrorStr
                                  + ")");
            }
        }
        else {
            throw e;
        }
    }

    /**
     * clearWarnings :: 경고를 지운다.
     */
    public void clearWarnings() throws SQLException {
        mWarnings.clearWarnings();
    }

    /**
     * close :: 서버와의 접속을 닫는다.
     */
    public synchronized void close() throws SQLException {
        // 접속되지 않았거나 이미 닫힌 경우
        if (mUID == 0)
            return;
        
        // A pooled handle with XA open returns without marking itself closed or notifying the
        // pool.
        if (isXaOpened == true  && usedAsPooledConnectionHandle()) {
            return;
        }
        // isClosed()와 close()의 시멘틱을 맞추기 위해
        // close()가 호출되면 mCalledMethodClose를 true로 설정하자.
        mCalledMethodClose = true;
        
        try {
            mWarnings.clearWarnings();

            if (!usedAsPooledConnectionHandle()) {
                try {
                    // The XA resource is closed before disconnecting. Without XA, pending
                    // non-autocommit work is rolled back rather than committed.
                    if (isXaOpened) { // XA를 사용중이면 ...
                        xa_close(1);
                    } else if (getAutoCommit() == false) {
                        rollback();
                    }
                    mChannel.disconnect((byte)0); 
                    mUID = 0;
                } catch ( SQLException e ) {
                    // The session is released even when the rollback or the XA close failed; the
                    // first failure is the one reported.
                    ABFailOver.disconnect(mChannel);
                    trySTF(e);
                }
            }
            // Connection Pooling의 Connection Handler의 경우 상위 테스크가 종료되도 하위는 종료시키지 않는다.
            else {
                // A pooled handle only rolls back. The physical channel stays open, and mUID is
                // not reset on this path, so a later close() on the same handle runs it again.
                try {
                    if (getAutoCommit() == false) {
                        rollback();
                    }
                }
                catch (SQLException se) {
                    trySTF(se);
                }
                finally {
                    // In finally so the pool is notified even when the rollback throws.
                    if (usedAsPooledConnectionHandle()) {
                        mPooledConn.fireConnectionClosed();
                    }
                }
            }
        } catch (SQLException e) {
            throw e;
        }
    }
    /**
     * close(ResultSet) :: 시스템 자원 회환용. ResultSet이 이용하던 자원을 해제한다.
     */
    final void close(ABResultSet rs) throws SQLException{
        try{
            mChannel.close(rs);
        }catch(SQLException e){
            trySTF(e);
        }
    }

    /**
     * commit
     */
    public synchronized void commit() throws SQLException {
        try {
            mChannel.transaction((byte) 1);
        } catch (SQLException e) {
            trySTF(e);
        }
    }

    /**
     * properties의 user, password로 접속한다.
     */
    final void connect() throws SQLException {
        connect(mProp.getProperty("user"),mProp.getProperty("password"));
    }


    /**
     * logintimeout -1 (the default) means DriverManager's login timeout is used. Nothing is sent
     * if mUID is already non-zero, i.e. already connected.
     */
    final void connect(String uid, String pwd) throws SQLException {
        int sLoginTimeout = Integer.parseInt(mProp.getProperty("logintimeout","-1"));

        if (mUID == 0) {
            mWarnings.clearWarnings();
            ex.test(mChannel == null, (short) 26);
            try {
                if(sLoginTimeout == -1) {
                    mChannel.connect(mDBN, uid, pwd, DriverManager.getLoginTimeout(), mProp);
                } else {
                    mChannel.connect(mDBN, uid, pwd, sLoginTimeout, mProp);
                }
                // 접속에 성공한 시간을 기록한다.
                mCurrentServer.setServiceStartTime();
                // A non-zero mUID is what close() and connect() use to tell a live connection from
                // an unconnected or closed one.
                mUID = ++cUID;
            } catch(SQLException e) {
                // A channel whose login failed is closed, not dropped.
                ABFailOver.disconnect(mChannel);
                tryCTF(uid, pwd, e);
            }
        }
    }

    /**********************************
     * Connection에 대한 CTF를 시도한다.
     * @param aUser 사용자 이름
     * @param aPasswd 사용자 비밀번호
     * @param aException 발생한 에러
     *********************************/
    void tryCTF(String aUser, String aPasswd, SQLException aException) throws SQLException {
        // Connection failover needs only alternateservers. Unlike trySTF, a successful CTF
        // completes the connect normally and leaves warning 123 instead of raising an error.
        boolean sDidCTFSuccess;

        // Fail-Over가 on된 상태가 아니면 예외상황을 던진다.
        if (mProp.getProperty("alternateservers") == null) {
            throw aException;
        } else {
            // CTF를 시도할 수 있는 예외상황이 아니면 예외상황을 던진다.
            if (ABFailOver.isNeedToFailOver(aException) == false) {
                throw aException;
            } else {
                // CTF를 시도한다.
                sDidCTFSuccess = ABFailOver.doCTF(this, mDBN, aUser, aPasswd, mProp, ABFailOver.FO_TYPE_CTF);
                if (sDidCTFSuccess) {
                    // CTF를 수행해 로그인에 성공했을 때에만 연결에 성공한 것으로 한다.
                    mUID = ++cUID;
                    
                    // fail-over 완료 경고를 설정한다.
                    mWarnings.warning((short) 123, SQLStates.msg[123]);
                    // Fail Over 완료를 로그로 남긴다. 
                    ABLogFile.getInstance().log(Level.WARNING, "Fail-Over Completed");
                } else {
                    throw aException;
                }
            }
        }
    }
    /**
     * createStatement :: Resultset 형식 및 ResultSet hold를 설정한다.
     */
    public synchronized Statement createStatement() throws SQLException{
        return this.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * createStatement :: Resultset 형식 및 ResultSet hold를 설정한다.
     */
    public synchronized Statement createStatement(int resultSetType
                                                  , int resultSetConcurrency)throws SQLException{
        return createStatement(resultSetType, resultSetConcurrency, ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    /**
     * createStatement :: Resultset 형식 및 ResultSet hold를 설정한다.
     * ResultSet 모양을 지정한다.
     */
    public synchronized Statement createStatement(int resultSetType
                                                  , int resultSetConcurrency
                                                  , int resultSetHoldability) throws SQLException {
        return new ABStatement(this
                                                    , resultSetType
                                                    , resultSetConcurrency
                                                    , resultSetHoldability);
    }
    /*!
     *******************************************************************************
     * exec prepareStatement send.
    *******************************************************************************
     jdbc Statement가 execute를 호출 할때 send
     */
    final int exec(ABPreparedStatement stmt) throws SQLException {
        int sRet = 0;
        try {
            sRet = mChannel.exec(stmt);
        } catch(SQLException e) {
            trySTF(e);
        }

        return sRet;
    }

    /*!
     *******************************************************************************
     * PreparedStatement의 prepare, execute, fetch 요청을 함께 보낸다.
    *******************************************************************************
     */
    final int writePrepareExecuteFetchReq(ABPreparedStatement stmt) throws SQLException {
        int sRet = 0;
        try {
            sRet = mChannel.writePrepareExecuteFetchReq(stmt);
        } catch(SQLException e) {
            trySTF(e);
        }

        return sRet;
    }

    /*!
     *******************************************************************************
     * Statement의 execute 요청을 보낸다.
    *******************************************************************************
     */
    final int exec(ABStatement stmt) throws SQLException {
        int sRet = 0;
        try {
            sRet = mChannel.exec(stmt);
        } catch(SQLException e) {
            trySTF(e);
        }

        return sRet;
    }

    final Xid[] xa_recover(int rmid, long flags, long arg) throws XAException, SQLException {
        try {
            return mChannel.xa_recover(rmid, flags, arg);
        } catch (SQLException e) {
            trySTF(e);
            return new Xid[0]; // to get rid of compile error
        }
    }

    /*!
     *******************************************************************************
     * direct execute와 fetch 요청을 보낸다.
    *******************************************************************************
     */
    final int writeDirectExecuteFetchReq(ABStatement aStatement) throws SQLException {
        int sRet = 0;
        try {
            sRet = mChannel.writeDirectExecuteAndFetchReq(aStatement);
        } catch( SQLException e ) {
            trySTF(e);
        }

        return sRet;
    }

    /*!
     *******************************************************************************
     * exec prepareStatement send.
    *******************************************************************************
     jdbc Statement가 executeBatch를 호출 할때 send
     - executeBatch
     */
    final int execArray(ABPreparedStatement stmt) throws SQLException {
        int sRet = 0;
        try {
            sRet = mChannel.execArray(stmt);
        } catch(SQLException e) {
            trySTF(e);
        }

        return sRet;
    }

    synchronized int writeFetchRequest(ABResultSet rs) throws SQLException {
        int sRet = 0;
        try
        {
              sRet = mChannel.writeFetchRequest(rs);
        }
        catch(SQLException e)
        {
            trySTF(e);
        }

        return sRet;
    }

    /**
     * finalize :: 접속을 닫는다.
     */
    protected void finalize() throws Throwable {
        // Safe on an already closed connection because close() returns early when mUID is 0.
        this.close();
        super.finalize();
    }

    /**
     * free(Statement) Statement가 이용하던 자원을 해제한다.
     */
    final synchronized void free(ABStatement stmt) throws SQLException{
        try {
            // A statement whose ID is 0 is not sent to the server.
            if ( stmt.getID() != 0 ) {
                mChannel.free(stmt);
            }
        } catch (SQLException e) {
            trySTF(e);
        }
        // Reached only if the free did not throw, so a statement whose free failed stays in the
        // STF list.
        removeStatement(stmt);
    }

    /**
     * return the current mode of auto commit status.
     */
    public synchronized boolean getAutoCommit() {
        // An active XA branch always reports autocommit off, whatever isAutoCommit holds.
        return isAutoCommit && !isXaStarted;
    }

    /**
     * Catalog Driver
     */
    public String getCatalog() {
        // Both constructors cache "database" into mProp, so the "mydb" fallback does not apply to
        // a constructed connection.
        return mProp.getProperty("database", "mydb");
    }

    final ABEncoder getEncoder() {
        return mChannel.getEncoder();
    }
    final ABEncoder getEncoderNChar()  {
        return mChannel.getEncoderNChar();
    }

    final String getServerVersion() {
        return mChannel.getServerVersion();
    }

    /**
     * explain plan을 얻는다.
     */
    String getExplainPlan(ABStatement stmt) throws SQLException{
        String sPlanStr = null;
        try{
            sPlanStr = mChannel.getExplainPlan(stmt.getID());
        }catch(SQLException e){
            trySTF(e);
        }
        return sPlanStr;
    }

    String getExplainPlan(ABResultSet rs) throws SQLException{
        String sPlanStr = null;
        try{
            sPlanStr = mChannel.getExplainPlan(rs.getStatementID());
        }catch(SQLException e){
            trySTF(e);
        }
        return sPlanStr;
    }

    /**
     * getHoldability :
     */
    public synchronized int getHoldability() throws SQLException {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public synchronized DatabaseMetaData getMetaData() throws SQLException {
        // Created lazily once and shared by all later callers.
        if (mDBMeta == null) {
            mDBMeta = new ABDatabaseMetaData(this);
        }
        return mDBMeta;
    }

    /**
     * A value starting with "OFF" (any case) gives false. Otherwise it is true only if it starts
     * with "1", "T" or "O", so "on", "true" and "1" are true while "false", "no" and "0" are
     * false. A missing key stores the default under the lowercased key, so later reads see the
     * same value.
     */
    boolean getProperty(String key,boolean defValue){
        String v = mProp.getProperty(key.toLowerCase());
        if(v != null){
            if(v.toUpperCase().startsWith("OFF")) defValue = false;
            else                                  defValue = (v.startsWith("1")
                                                              || v.toUpperCase().startsWith("T")
                                                              || v.toUpperCase().startsWith("O"));
        } else {
            Boolean sValue= new Boolean(defValue);
            // 대소문자 구별없이 캐시에 저장한다.
            mProp.setProperty(key.toLowerCase(), sValue.toString());
        }
        return defValue;
    }

    /**
     * An unparsable value raises code 10, an error: for example, isolation_level=abc.
     */
    int getProperty(String key, int defValue) throws SQLException {
        String v = mProp.getProperty(key.toLowerCase());
        if(v != null) {
            try {
                defValue = Integer.parseInt(v);
            } catch (NumberFormatException e) {
                 mWarnings.warning((short) 10,
                         new StringBuffer().append(SQLStates.mWarmsg[3])
                                               .append(key)
                                               .append(SQLStates.mWarmsg[4])
                                               .append(defValue).toString());

            }
        } else {
            Integer sValue= new Integer(defValue);
            // 대소문자 구별없이 캐시에 저장한다.
            mProp.setProperty(key.toLowerCase(), sValue.toString());
        }
        return defValue;
    }

    short getProperty(String key, short defValue) throws SQLException {
        String v = mProp.getProperty(key.toLowerCase());

        if(v != null) {
            try {
                defValue = Short.parseShort(v);
            } catch (NumberFormatException e) {
                mWarnings.warning((short) 10,
                        new StringBuffer().append(SQLStates.mWarmsg[3])
                                              .append(key)
                                              .append(SQLStates.mWarmsg[4])
                                              .append(defValue).toString());

            }
        } else {
            Short sValue= new Short(defValue);
            // 대소문자 구별없이 캐시에 저장한다.
            mProp.setProperty(key.toLowerCase(), sValue.toString());
        }
        return defValue;
    }


    /**
     * Unlike the other overloads, this reads with the key exactly as given but stores a missing
     * default under the lowercased key.
     */
    String getProperty(String key, String defValue) {
        String v = mProp.getProperty(key);
        if(v != null){
            defValue = v;
        } else {
            mProp.setProperty(key.toLowerCase(), defValue);
        }
        return defValue;
    }

    int getQueryTimeout() throws SQLException {
        int sRet = 0;
        try {
            sRet = mChannel.timeout();
        } catch(SQLException e){
            trySTF(e);
        }
        return sRet;
    }

    int getTimeStamp() {
        return mChannel.getTimeStamp();
    }

    /**
     * return the current transaction isolation level
     */
    public int getTransactionIsolation() throws SQLException {
        return mTxIsolation;
    }

    public Map getTypeMap() throws SQLException {

        // A new empty map on every call.
        return new Hashtable(0);
    }

    /**
     * 접속 properties로부터 URL을 만들어 돌려준다.
     */
    String getURL() {
        return aTokenizer.getUrl(mProp);
    }

    /**
     * return : Connection을 맺을때 사용한 userName을 그대로 돌려준다.
     */
    public synchronized String getUser() throws SQLException {
        // Constructors cache "user" (default SYS) into mProp, so this is non-null after
        // construction. setConnect() does not update it.
        return mProp.getProperty("user");
    }

    /**
     * warning확인
     */
    public SQLWarning getWarnings() throws SQLException{
        return mWarnings.getWarnings();
    }

    /**
     * close()가 호출되었으면 true
     */
    public synchronized boolean isClosed() throws SQLException {
        // Reflects calls to close(), not the channel's state. resetCallClose() clears it.
        return mCalledMethodClose;
    }
    
    /**
     * close() 호출 여부를 초기화한다.
     */
    public void resetCallClose() throws SQLException {
        mCalledMethodClose  = false;
    }

  /**
     * isReadOnly :: 항상 false
     */
    public boolean isReadOnly() throws SQLException {
        return false;
    }

    /**
     * meta 정보 받기
     * SQL Object에서 meta를 요청한 후 channel를 이용해서 데이타를 읽어 들인다.
     */
    final void meta(ABResultSet rs) throws SQLException  {
        try{
            mChannel.meta(rs);
        }catch(SQLException e){
            trySTF(e);
        }
    }

    /**
     * JDBC escape 구문을 알티베이스 SQL로 바꿔서 준다.
     * {call ...} 은 execute ... 로 바뀐다.
     */
    public String nativeSQL(String sql) throws SQLException {
        int sqlLength = sql.length();
        StringBuffer altiSql = new StringBuffer(sqlLength);
        StringBuffer tokenBuf = new StringBuffer(sqlLength);
        boolean in_string = false;
        int i;

        // Rewrites JDBC escapes only as far as this loop goes. Leading spaces are dropped, text
        // inside single quotes is copied as is, and a '{' followed by the four letters "call"
        // becomes "execute ". Scanning stops at the first '}' outside quotes, so anything after it
        // is dropped. Example: "{call p(1)}" becomes "execute p(1)".
        for (i = 0; i < sqlLength && (sql.charAt(i) == ' '); i++);

        while(i < sqlLength) {
            char c1 = sql.charAt(i);
            if (in_string) {
                altiSql.append(c1);
                if (c1 == '\'') in_string = false;
                i++;
            } else {
                if (c1 == '\'') {
                    altiSql.append(c1);
                    in_string = true;
                    i++;
                } else {
                    if (c1 == '{') {
                        tokenBuf.setLength(0);  // empty buffer
                        i++;
                        for(;i < sqlLength && (sql.charAt(i) == ' ');i++);
                        int sTokenStart = i;

                        for (int j = 0; j < "call".length() && i < sqlLength; j++) {
                            tokenBuf.append(sql.charAt(i));
                            i++;
                        }

                        if (tokenBuf.toString().equalsIgnoreCase("call")) {
                            altiSql.append("execute "); // converting token 'call' to 'execute'
                            // This also consumes the character right after the four-letter token
                            // (the space in "{call p"), so "execute " supplies the separator.
                            i++;
                        } else {
                            // Any other escape keeps its text; only the '{' is dropped.
                            i = sTokenStart;
                        }
                    } else if(c1 == '}') {
                        break;
                    }
                    else {
                        altiSql.append(c1);
                        i++;
                    }
                }
            }
        }

        return altiSql.toString();
    }

    /**
     * prepareXXX Statement가 prepare를 호출 할때 send
     * (save statement)
     */
    synchronized boolean prepare(ABPreparedStatement stmt) throws SQLException {
        boolean sRet = false;
        try {
            sRet = mChannel.writePrepareProtocol(stmt);
        } catch(SQLException e) {
            trySTF(e);
        }
        return sRet;
    }

    public synchronized CallableStatement prepareCall(String sql) throws SQLException {
        return this.prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public synchronized CallableStatement prepareCall(String sql
                                                      , int resultSetType
                                                      , int resultSetConcurrency) throws SQLException {
        return prepareCall(sql
                           , resultSetType
                           , resultSetConcurrency
		       , ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    public synchronized CallableStatement prepareCall(String sql
                                                      , int resultSetType
                                                      , int resultSetConcurrency
                                                      , int resultSetHoldability) throws SQLException {
        return new ABCallableStatement(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * prepareStatement :: prepare
     */
    public synchronized PreparedStatement prepareStatement(String sql)
        throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * prepareStatement :: 지원하지 않는다.
     */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        ex.exception((short) 107);
        return null;
    }

    /**
     * prepareStatement :: 지원하지 않는다.
     */
    public synchronized PreparedStatement prepareStatement(String sql
                                                           , int[] columnIndexes)
        throws SQLException {
        ex.exception((short) 107);
        return null;
    }

    /**
     * prepareStatement :: prepare
     */
    public synchronized PreparedStatement prepareStatement(String sql
                                                              , int resultSetType
                                                              , int resultSetConcurrency) throws SQLException {

        return prepareStatement(sql
                                             , resultSetType
                                             , resultSetConcurrency
                                             , ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

    /**
     * prepareStatement :: prepare
     */
    public synchronized PreparedStatement prepareStatement(String sql
                                                            , int resultSetType
                                                            , int resultSetConcurrency
                                                            , int resultSetHoldability) throws SQLException {
        return new ABPreparedStatement(this
                                                   , sql
                                                   , resultSetType
                                                   , resultSetConcurrency
                                                   , resultSetHoldability);
    }

    /**
     * preparedStatement :: 지원하지 않는다.
     */
    public synchronized PreparedStatement prepareStatement(String sql
                                                           , String[] columnNames)
        throws SQLException {
        ex.exception((short) 107);
        return null;
    }

    /**
     * releaseSavepoint :: Savepoint를 삭제한다.
     */
    public synchronized void releaseSavepoint(java.sql.Savepoint savepoint) throws SQLException {
        if (!isAutoCommit) {
            ((ABSavepoint)savepoint).close();
        }
    }

    /**
     * Rollback :: autocommit이 아닐 때만 rollback한다.
     */
    public synchronized void rollback() throws SQLException {
        if (!isAutoCommit) {
            try {
                mChannel.transaction((byte) 2);
            } catch ( SQLException e ) {
                trySTF(e);
            }
        }
    }

    /**
     * rollback :: savepoint 까지 rollback
     */
    public synchronized void rollback (java.sql.Savepoint savepoint) throws SQLException {
        if (!isAutoCommit) {
            ((ABSavepoint)savepoint).rollback();
        }
    }


    /**
     * setAutoCommit :: 모드가 바뀔 때만 서버에 설정한다.
     */
    public synchronized void setAutoCommit(boolean b) throws SQLException {
        // Compared against getAutoCommit(), so a change is sent only when the effective mode
        // differs. The local flag and the auto_commit property, which every later login reads,
        // are updated only after the server accepts the property.
        if (getAutoCommit() != b) {
            try {
                mChannel.setProperty(cmo.CMP_PROPERTY_AUTOCOMMIT ,(b?(byte)1:(byte)0));
                isAutoCommit = b;
                mProp.setProperty("auto_commit", String.valueOf(b));
            } catch (SQLException e) {
                trySTF(e);
            }
        }
    }

    public synchronized void setCatalog(String db) {
        // Changes only the local name and property. No server call is made; the new name is used
        // by the next connect.
        mDBN = db;
    // setCatalog() 함수는 mProp 변수의 상태를 알티베이스의 상태와 일치시켜 줄 필요가 있다.
    mProp.setProperty("database", db);
    }

    /**
     * setConnect :: 이미 URL로 얻어진 접속을 사용자를 변경해서 접속한다.
     */
    public synchronized void setConnect(String user, String password)throws SQLException {
        // Does nothing when the user name matches case-insensitively. The login timeout for the
        // new session is reused from the channel.
        if (!(getUser().equalsIgnoreCase(user))) {
            if (!isXaOpened()) {
                try {
                    // Errors from dropping the old session are ignored so the new login is still
                    // attempted.
                    mChannel.disconnect((byte)1);
                } catch(SQLException ex) {
                    // Nothing to do
                }
                try{
                    mChannel.connect(mDBN, user, password, mChannel.timeout(), mProp);
                    // 접속에 성공한 시간을 기록한다.
                    mCurrentServer.setServiceStartTime();
                } catch(SQLException e) {
                    tryCTF(user, password, e);
                }
            } else {
                // xa 사용 중이면 xa를 닫고 다시 접속한 뒤 xa를 다시 연다.
                try {
                    // xa_close() clears isXaOpened, so the xa_open() below really reopens instead
                    // of returning early.
                    xa_close(1);
                    mChannel.disconnect((byte)0);
                } catch(SQLException ex) {
                    // Nothing to do
                }
                try{
                    mChannel.connect(mDBN, user, password,mChannel.timeout(), mProp);
                    // 접속에 성공한 시간을 기록한다.
                    mCurrentServer.setServiceStartTime();
                } catch(SQLException e) {
                    tryCTF(user, password, e);
                }
                xa_open();
            }
            // Later logins (failover, a further setConnect) go on as this user.
            mProp.setProperty("user", user);
            mProp.setProperty("password", password);
        }
    }

    /**
     * setExplainPlan :: 옵션 설정
     */
    //-------------------------------------
    // explain plan 기능 제공
    //-------------------------------------
    public void setExplainPlan(int attr) throws SQLException {
        // Accepts only EXPLAIN_PLAN_OFF..EXPLAIN_PLAN_ONLY (0..2). Anything else is an
        // IllegalArgumentException, not an SQLException.
        if( attr < EXPLAIN_PLAN_OFF || EXPLAIN_PLAN_ONLY < attr ) {
            throw new IllegalArgumentException();
        }

        try{
            mChannel.setProperty(cmo.CMP_PROPERTY_EXPLAIN_PLAN ,(byte)attr);
        }catch(SQLException e){
            trySTF(e);
        }
    }

    public void setExplainPlan(boolean attr) throws SQLException {
        try{
            mChannel.setProperty(cmo.CMP_PROPERTY_EXPLAIN_PLAN ,(attr?(byte)EXPLAIN_PLAN_ON:(byte)EXPLAIN_PLAN_OFF));
        }catch(SQLException e){
            trySTF(e);
        }
    }

    /**
     * setHoldability :
     */
    public synchronized void setHoldability(int holdability) throws SQLException {
        // Only HOLD_CURSORS_OVER_COMMIT is supported, matching getHoldability(). Other values
        // report code 30.
        if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            ex.exception((short) 30, SQLStates.mFixmsg[0]);
        }
    }

    synchronized void setPooledConnection(ABPooledConnection aPooledConn) {
        mPooledConn = aPooledConn;
    }

    public synchronized void setQueryTimeout(int id, int aSeconds) throws SQLException {
        try{
            // Sends the query timeout for statement id, with the second argument as its value.
            mChannel.setProperty(id, cmo.CMP_PROPERTY_QUERY_TIMEOUT ,aSeconds);
        } catch ( SQLException e ) {
            trySTF(e);
        }
    }

    public void setReadOnly(boolean b) throws SQLException{
        // Read-only mode is rejected with code 107. setReadOnly(false) passes.
        ex.test(b, (short) 107, SQLStates.mFixmsg[4]);
    }

    /**
     * setSavepoint :: savepoint를 생성한다.
     */
    public synchronized java.sql.Savepoint setSavepoint() throws SQLException {
        return  new ABSavepoint(this, null);
    }

    /**
     * setSavepoint :: savepoint를 생성한다.
     */
    public synchronized java.sql.Savepoint setSavepoint (String name) throws SQLException {
        return new ABSavepoint(this, name);
    }

    /**
     * setTransactionIsolation
     */
    public synchronized void setTransactionIsolation(int aLevel)  throws SQLException {
        // The change is sent only when the level differs from mTxIsolation. Autocommit is switched
        // off around the SET statement and restored to its previous mode afterwards, also after a
        // refusal.
        boolean sMode = getAutoCommit();
        if (mTxIsolation != aLevel) {
            Statement st = this.createStatement();
            try {
                if (sMode) {
                    setAutoCommit(false);
                }
                switch(aLevel) {
                case Connection.TRANSACTION_READ_UNCOMMITTED:
                    // READ_UNCOMMITTED reports code 103 and unknown levels report 107, the same rule
                    // the constructor applies.
                    ex.exception((short) 103);
                default:
                    ex.exception((short) 107);
                    break;
                case Connection.TRANSACTION_READ_COMMITTED:
                    st.execute("set transaction isolation level READ COMMITTED ");
                    break;

                case Connection.TRANSACTION_REPEATABLE_READ:
                    st.execute("set transaction isolation level REPEATABLE READ");
                    break;
                case Connection.TRANSACTION_SERIALIZABLE:
                    st.execute("set transaction isolation level SERIALIZABLE ");
                    break;
                }
                mTxIsolation = aLevel;
            } finally {
                st.close();
                setAutoCommit(sMode);
            }
        }

    }

    public void setTypeMap(Map map) throws SQLException {
            ex.exception((short) 107);
    }

    /**
     * XADataSourceImpl  전용
     */
    final int xa_exec_conn(Xid id, byte funcId, int rmid, long flags, long arg)
        throws SQLException {

        int sRet = 0;
        try{
            sRet = mChannel.xa_exec_conn(id, funcId, rmid, flags, arg);
        } catch( SQLException e ) {
            trySTF(e);
        }

        return sRet;
    }

    /**
     * XAConneciton 전용
     */
    final int xa_trans (Xid id, byte funcId, int rmid, long flags, long arg) throws SQLException, XAException {
        int sRet = 0;
        try{
            sRet = mChannel.xa_trans(id, funcId, rmid, flags, arg);
        }catch(SQLException e){
            trySTF(e);
        }

        return sRet;
    }

    final boolean isXaOpened() {
        return this.isXaOpened;
    }

    /**
     * XAConneciton 전용
     */
    final void setXaStarted(boolean b) {
        this.isXaStarted = b;
    }

    /**
     * XA Connection Open
     */
    synchronized void xa_open() throws SQLException {
        // The resource-manager id is this object's hashCode(). The connection counts as open only
        // when the server returns 0, and if it does not, code 23 is reported.
        int rmid = hashCode();
        if (isXaOpened) {
            return; // 이미 열려 있으면 다시 열지 않는다.
        }
        try {
            isXaOpened = (mChannel.xa_exec_conn(null, (byte) 1, rmid, 0, 0) == 0);
        } catch (SQLException e) {
            trySTF(e);
        }
        if (!isXaOpened) {
            ex.exception((short) 23, SQLStates.mFixmsg[6]);
        }
    }

    /**
     * XA Connection Close
     */
    synchronized void xa_close(int rmid) throws SQLException {
        // The flag is cleared before the call, so a failing close still leaves the connection
        // marked not open.
        if (isXaOpened) {
            isXaOpened = false;
            mChannel.xa_exec_conn(null, (byte) 2, rmid, 4194304L, 0);
        }
    }

    /**
     *
     * XA Connection ReOpen
     */
    synchronized void tryXaReOpen() throws SQLException {
        // Reissues the open only for a connection already marked open. A non-zero reply leaves it
        // marked closed.
        int rmid = hashCode();
        if (isXaOpened) {
            isXaOpened = (mChannel.xa_exec_conn(null, (byte) 1, rmid, 0, 0) == 0);
        }
    }

    public int getUID() {
        return mUID ;
    }

    // Fail-Over
    // 채널과 현재의 서버정보를 새롭게 세팅해 준다.
    public void setChannel(ABAlternateServer aServer, cmp aChannel) {
        mCurrentServer = aServer ;
        mChannel = aChannel ;
        // 접속에 성공한 시간을 기록한다.
        mCurrentServer.setServiceStartTime();
    }

    // Fail-Over
    public ABAlternateServer getCurrentServer() {
        return mCurrentServer ;
    }

    // Fail-Over
    public synchronized ArrayList getAvailableServerList() {
        return mAvailableServerLst ;
    }
    // Fail-Over
    public synchronized ArrayList getUnAvailableServerList() {
        return mUnAvailableServerLst ;
    }

    // Fail-Over
    public synchronized void moveFromAvlToUnAvl(ABAlternateServer aServer) {
        int sPosition = mAvailableServerLst.indexOf(aServer);
        if (sPosition != -1) {
            mAvailableServerLst.remove(sPosition);
            mUnAvailableServerLst.add(aServer);
        }
    }

    // Fail-Over
    public synchronized void moveFromAvlToUnAvl(ABAlternateServer aServer, int aPosition) {
    // The fail time is reset here, and the server goes to the front of the unavailable list.
    // aPosition must be a valid index in the available list.
    aServer.setFailStartTime(); // 링크 리스트로부터 제거되었을 때 시간을 재설정한다.
    mAvailableServerLst.remove(aPosition);
    mUnAvailableServerLst.add(0, aServer);
    }
    // Fail-Over
    public synchronized void moveFromUnAvltoAvl(ABAlternateServer aServer, int aPosition) {
    // A recovered server goes to the front of the available list. aPosition must be a valid index
    // in the unavailable list.
    mUnAvailableServerLst.remove(aPosition);
    mAvailableServerLst.add(0, aServer);
    }
    // Fail-Over
    public synchronized void addAvailableList(ABAlternateServer aServer) {
        int sPosition;
        //addAvailableList 수행시에 입력된 server가 리스트에 있는지 검사한다.
        sPosition = mAvailableServerLst.indexOf(aServer);
        // Duplicates, as judged by equals(), are not added twice.
        if (sPosition == -1) {
            mAvailableServerLst.add(aServer);
        }
    }

    // fail over callback 등록
    public void registerFailOverCallback(ABFailOverCallback aFailOverCallback, Object aAppContext) {
        mFailOverCallback = aFailOverCallback;
        mAppContext = aAppContext;
    }

    // fail over callback set을 해제한다.
    public void unRegisterFailOverCallback() {
        // Goes back to the dummy callback installed at construction.
        mFailOverCallback = new ABDummyFailOverCallback();
    }

    // fail over callback
    public ABFailOverCallback getFailOverCallback() {
        return mFailOverCallback;
    }

    // fail over callback
    public Object getAppContext() {
        return mAppContext;
    }

    // fail over callback
    public void setFailOverCallbackState(int aFailOverCallbackState) {
        mFailOverCallbackState = aFailOverCallbackState;
    }

    // fail over callback
    public int getFailOverCallbackState() {
        return mFailOverCallbackState;
    }

    public String toString() {
        // Depends on mCurrentServer, which a connection always has once a constructor has
        // completed.
        return mCurrentServer.toString();
    }
    
    public boolean usedAsPooledConnectionHandle() {
        if (mPooledConn == null) {
            return false;
        } else {
            return true;
        }
    }
    
    /**********************************
     * 해당 connection이 같은 DB의 connection인지 여부를 판단하기 위해 사용.
     * @param aConnection 동일 DB여부를 확인하고자 하는 Connection.
     * 
     * @return 동일 DB이면 true 아니면 false
     *********************************/
    public boolean useSameDataSource(ABConnection aConnection) {
        // Compares the servers currently in use, so after a failover this reflects the server
        // switched to, not the one originally configured.
        return mCurrentServer.equal(aConnection.mCurrentServer);
    }
    
    /**********************************
     * 알티베이스 서버리스트에서 접속할
     * 서버를 선택한다.
     * 리스트 범위 내의 유사난수를
     * 생성해서 리스트에서 얻는다.
     *********************************/
    private ABAlternateServer chooseServer() {
        ABAlternateServer sServer = null;
        // Seeded with the current time. The index is always within 0..size-1 of the available
        // list, primary included.
        Random sRandom = new Random(System.currentTimeMillis());

        int sAlternateServerIndex = Math.abs(sRandom.nextInt(mAvailableServerLst.size()));
        sServer = (ABAlternateServer) mAvailableServerLst.get(sAlternateServerIndex);
        return sServer;
    }
    
    /**********************************
     * Statement를 추가함.
     * @param aStatement 추가되는 Statement
     *********************************/
    public void addStatement(ABStatement aStatement) {
        mStatementLst.add(aStatement);
    }

    /**********************************
     * mStatementLst에 포함된 Statement들을 정리함.
     *********************************/
    public synchronized void closeStatements4STF() {
        // Every tracked statement gets close4STF(), newest first. The list is then emptied, so
        // these statements are no longer tracked.
        for (int i = mStatementLst.size() - 1; i >= 0; i--) {
            ABStatement sStatement = (ABStatement) mStatementLst.get(i);
            sStatement.close4STF();
        }
        mStatementLst.clear();
    }

    /**********************************
     * 전달된 Statement를 mStatementLst에서 제거함.
     * @param aStatement 제거되는 Statement
     *********************************/
    private void removeStatement(ABStatement aStatement) {
        // Matches by identity and removes only the first match. Null entries met on the way are
        // removed and reported on stdout.
        ABStatement sStatement;
        int i;
        int sSize = mStatementLst.size();
        for (i = 0; i < sSize; i++) {
            sStatement = (ABStatement) mStatementLst.get(i);
            
            // 여러 thread가 connection을 공유하면 null이 들어 있을 수 있다.
            if (sStatement == null) {
                System.out.println("Error: null stmt. Do not share a connection among threads");
                Thread.dumpStack();
                mStatementLst.remove(i);
            } else if (sStatement == aStatement) {
                mStatementLst.remove(i);
                break;
            }
        }
    }
    
    public String getProperty(String aKey) {
    	// The key is lowercased to match how the typed getProperty overloads store values. Nothing
    	// is cached here.
    	return mProp.getProperty(aKey.toLowerCase());
    }

    public ABAlternateServer getPrimaryServer() {
        return mPrimaryServer;
    }

    public void setPrimaryServer(ABAlternateServer aServer) {
        mPrimaryServer = aServer;
    }    

    //-------------------------------------
    // JDBC 4.0 - 4.2
    //-------------------------------------

    public boolean isWrapperFor(Class iface) throws SQLException {
        return iface.isInstance(this);
    }

    public Object unwrap(Class iface) throws SQLException {
        ex.test(!iface.isInstance(this), (short) 103);
        return this;
    }

    /**
     * Valid as long as close() has not been called; nothing is sent to the server.
     */
    public boolean isValid(int timeout) throws SQLException {
        return !isClosed();
    }

    public java.sql.Blob createBlob() throws SQLException {
        ex.exception((short) 103);
        return null;
    }

    public java.sql.Clob createClob() throws SQLException {
        ex.exception((short) 103);
        return null;
    }

    public java.sql.NClob createNClob() throws SQLException {
        ex.exception((short) 103);
        return null;
    }

    public java.sql.SQLXML createSQLXML() throws SQLException {
        ex.exception((short) 103);
        return null;
    }

    public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        ex.exception((short) 103);
        return null;
    }

    public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        ex.exception((short) 103);
        return null;
    }

    /**
     * setClientInfo must throw SQLClientInfoException, so the text and state of code 103 are
     * moved into one.
     */
    public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException {
        SQLException sEx = ex.exception((short) 103, null, 0);
        throw new java.sql.SQLClientInfoException(sEx.getMessage(), sEx.getSQLState(), null);
    }

    public void setClientInfo(Properties properties) throws java.sql.SQLClientInfoException {
        SQLException sEx = ex.exception((short) 103, null, 0);
        throw new java.sql.SQLClientInfoException(sEx.getMessage(), sEx.getSQLState(), null);
    }

    public String getClientInfo(String name) throws SQLException {
        return null;
    }

    public Properties getClientInfo() throws SQLException {
        return null;
    }

    public void setSchema(String schema) throws SQLException {
        ex.exception((short) 103);
    }

    public String getSchema() throws SQLException {
        ex.exception((short) 103);
        return null;
    }

    public void abort(java.util.concurrent.Executor executor) throws SQLException {
        ex.exception((short) 103);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds)
        throws SQLException {
        ex.exception((short) 103);
    }

    public int getNetworkTimeout() throws SQLException {
        return 0;
    }
}

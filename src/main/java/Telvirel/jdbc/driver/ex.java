/*
 * Builds SQLException objects and chains SQLWarning objects from a short state code, which indexes
 * the msg table for a default text and the status table for the SQL state. The static methods only
 * create or throw exceptions, while an instance keeps its own warning chain. warning throws an
 * exception for states up to 14 and records higher states as warnings. The static prefix switch is
 * shared by every caller and decides whether an identifying prefix goes in front of the text.
 */
package Telvirel.jdbc.driver;

import java.sql.SQLException;
import java.sql.SQLWarning;

public class ex implements SQLStates
{
    static final String svnVersion = "$Revision: 14502 $";
    static final String errPrefix = "Telvirel JDBC " + svnVersion + " ERROR:";
    static final String wrnPrefix = "Telvirel JDBC " + svnVersion + " WARNING:";
    static boolean prefix = false; // switch prefix

    // toggle method switches prefix boolean
    public static boolean toggle() {
	prefix = !prefix;
	return prefix;
    }

    // exceptions
    static final void exception(short aErrCode) throws SQLException {
	throw ex.exception(aErrCode,null,0);
    }
    static final void exception(short aErrCode, String aStr) throws SQLException {
	throw ex.exception(aErrCode,aStr,0);
    }
    /**
     * Returns the exception rather than throwing it, so callers write throw ex.exception(...). A
     * null aStr falls back to msg[aErrCode], and the prefix is added after that, so default texts
     * get it too.
     */
    static final SQLException exception(short aErrCode, String aStr, int aErrVendor) {
	if (aStr == null) {
	  // set default message
	  aStr = msg[aErrCode];
	}
	if (prefix) {
	  // set prefix
	  aStr = errPrefix + aStr;
	}
	// return exception
        return new SQLException(aStr, status[aErrCode], aErrVendor);
    }

    // tests for exceptions
    static final void test(boolean cond, short state) throws SQLException {
	if(cond) exception(state);
    }
    static final void test(boolean cond, short state, String msg) throws SQLException {
	if(cond) exception(state,msg);
    }

    /* == == == == == == == == == == == == == == == == == == == == == == == */
    // warnings
    public SQLWarning mWarnings = null;

    // operations on warning
    public void clearWarnings() throws SQLException { mWarnings=null;             }
    public SQLWarning getWarnings() throws SQLException {return mWarnings; }
    /**
     * setNextWarning appends to the end of the existing chain, so warnings stay in the order they
     * were added.
     */
    private final void addWarning(SQLWarning warn) {
	if(mWarnings!=null)
	    mWarnings.setNextWarning(warn);
	else mWarnings=warn;
    }
    //warning methods
    final void warning(short state) throws SQLException {
	warning(state, msg[state],0);
    }
    final void warning(short state, String aStr) throws SQLException {
	warning(state, aStr,0);
    }
    final void warning(short state, String aStr, int aErrVendor) throws SQLException {
	if(state<=14)
	    // if error state throw exception
	    throw exception(state, aStr, aErrVendor);
	else {
	  if (ex.prefix) {
              /* Prefix indicates if the JDBC version is with the error message string */
	      aStr = wrnPrefix + aStr;
	  }
	  addWarning(new SQLWarning(aStr, status[state],aErrVendor));
	}
    }
}

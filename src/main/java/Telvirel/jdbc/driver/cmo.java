/*
 * Constants shared by the driver's wire protocol, with no methods: operation codes, mode and
 * property selectors sent with some operations, and statement-type codes. The other end of the
 * connection must read these values the same way, so a value must not be changed or reused. The
 * interface is package-private, and its fields are implicitly public, static and final, so a class
 * can use them directly by implementing it. Operation codes run from 0 to 70 with no gaps, and
 * many request codes are directly followed by the code of their result.
 */
package Telvirel.jdbc.driver;

interface cmo
{
    /**
     * These two form their own numbering, separate from the operation codes below. CMO_ERROR and
     * CMO_MESSAGE share the value 0, and CMO_HANDSHAKE and CMO_ERRORRESULT share 1, so the value
     * alone does not tell which set is meant.
     */
    byte CMO_ERROR                 = 0;
    byte CMO_HANDSHAKE             = 1;

    byte CMO_MESSAGE               = 0;
    byte CMO_ERRORRESULT           = 1;
    byte CMO_ERRORINFO             = 2;
    byte CMO_ERRORINFORESULT       = 3;
    byte CMO_CONNECT               = 4;
    byte CMO_CONNECTRESULT         = 5;
    byte CMO_DISCONNECT            = 6;
    byte CMO_DISCONNECTRESULT      = 7;
    byte CMO_PROPERTYGET           = 8;
    byte CMO_PROPERTYGETRESULT     = 9;
    byte CMO_PROPERTYSET           = 10;
    byte CMO_PROPERTYSETRESULT     = 11;
    byte CMO_PREPARE               = 12;
    byte CMO_PREPARERESULT         = 13;
    byte CMO_PLANGET               = 14;
    byte CMO_PLANGETRESULT         = 15;
    byte CMO_COL_GET               = 16;
    byte CMO_COL_GETRESULT         = 17;
    /**
     * A request may have more than one result code. Column information comes back as
     * CMO_COL_GETRESULT or as this list form, and a fetch comes back as a begin, row, row-list or
     * end result (37 to 40).
     */
    byte CMO_COL_GETRESULTLIST     = 18;
    byte CMO_COL_SET               = 19;
    byte CMO_COL_SETRESULT         = 20;
    byte CMO_PRM_GET               = 21;
    byte CMO_PRM_GETRESULT         = 22;
    byte CMO_PRM_SET               = 23;
    byte CMO_PRM_SETRESULT         = 24;
    byte CMO_PRM_SETLIST           = 25;
    byte CMO_PRM_SETLISTRESULT     = 26;
    byte CMO_DATA_IN               = 27;
    byte CMO_DATA_OUT              = 28;
    byte CMO_DATA_OUTLIST          = 29;
    byte CMO_DATA_INLIST           = 30;
    byte CMO_DATA_INLISTRESULT     = 31;
    byte CMO_EXECUTE               = 32;
    byte CMO_EXECUTERESULT         = 33;
    byte CMO_FETCHMOVE             = 34;
    byte CMO_FETCHMOVERESULT       = 35;
    byte CMO_FETCH                 = 36;
    byte CMO_FETCHBEGINRESULT      = 37;
    byte CMO_FETCHRESULT           = 38;
    byte CMO_FETCHRESULTLIST       = 39;
    byte CMO_FETCHENDRESULT        = 40;
    byte CMO_FREE                  = 41;
    byte CMO_FREERESULT            = 42;
    byte CMO_CANCEL                = 43;
    byte CMO_CANCELRESULT          = 44;
    byte CMO_TRANSACTION           = 45;
    byte CMO_TRANSACTIONRESULT     = 46;
    byte CMO_LOBGETSIZE            = 47;
    byte CMO_LOBGETSIZERESULT      = 48;
    byte CMO_LOBGET                = 49;
    byte CMO_LOBGETRESULT          = 50;
    byte CMO_LOBPUTBEGIN           = 51;
    byte CMO_LOBPUTBEGINRESULT     = 52;
    byte CMO_LOBPUT                = 53;
    byte CMO_LOBPUTEND             = 54;
    byte CMO_LOBPUTENDRESULT       = 55;
    byte CMO_LOBFREE               = 56;
    byte CMO_LOBFREERESULT         = 57;
    byte CMO_LOBFREEALL            = 58;
    byte CMO_LOBFREEALLRESULT      = 59;
    byte CMO_XA_OP                 = 60;
    byte CMO_XA_XID                = 61;
    byte CMO_XARESULT              = 62;
    byte CMO_XA_TRANS              = 63;
  
    byte CMO_LOBGET2               = 64;
    byte CMO_LOBGET2RESULT         = 65;
    byte CMO_LOBGET3               = 66;

    byte CMO_LOBBYTEPOS            = 67;
    byte CMO_LOBBYTEPOSRESULT      = 68;
    byte CMO_LOBCHARLENGTH         = 69;
    byte CMO_LOBCHARLENGTHRESULT   = 70;

    /**
     * Equals the number of operation codes above, 0 to 70, which makes it one past the highest.
     */
    byte CMO_MAX_VER1              = 71;


    /* CMO_PREPARE_XXX 인 경우 */
    byte CMP_PREPARE_MODE_PREPARE          = 0;
    byte CMP_PREPARE_MODE_EXECDIRECT       = 1;

    /* CMO_PRM_GET_XXX 인 경우 */
    byte CMP_EXECUTE_NONE             = 0;
    /**
     * Like the other selector groups, these restart at 0, so a selector value has meaning only
     * together with the operation it is sent with.
     */
    byte CMP_EXECUTE_NORMAL_EXECUTE   = 1;
    byte CMP_EXECUTE_ARRAY_EXECUTE    = 2;
    byte CMP_EXECUTE_ARRAY_BEGIN      = 3;
    byte CMP_EXECUTE_ARRAY_END        = 4;

    /* CMO_FETCHMOVE_XXX 인 경우 */
    byte CMP_DB_FETCHMOVE_SET         = 0; /* absolute */
    byte CMP_DB_FETCHMOVE_CUR         = 1; /* relative */
    byte CMP_DB_FETCHMOVE_END         = 2;
    
    /* CMO_PROPERTYGET_XXX 인 경우 */
    byte CMP_PROPERTY_CLIENT_PACKAGE_VERSION    = 0;
    /**
     * Property identifiers run from 0 to 22 without gaps.
     */
    byte CMP_PROPERTY_CLIENT_PROTOCOL_VERSION   = 1;
    byte CMP_PROPERTY_CLIENT_PID                = 2;
    byte CMP_PROPERTY_CLIENT_TYPE               = 3;
    byte CMP_PROPERTY_APP_INFO                  = 4;
    byte CMP_PROPERTY_NLS                       = 5;
    byte CMP_PROPERTY_AUTOCOMMIT                = 6;
    byte CMP_PROPERTY_EXPLAIN_PLAN              = 7;
    byte CMP_PROPERTY_ISOLATION_LEVEL           = 8;
    byte CMP_PROPERTY_OPTIMIZER_MODE            = 9;
    byte CMP_PROPERTY_HEADER_DISPLAY_MODE       = 10;
    byte CMP_PROPERTY_STACK_SIZE                = 11;
    byte CMP_PROPERTY_IDLE_TIMEOUT              = 12;
    byte CMP_PROPERTY_QUERY_TIMEOUT             = 13;
    byte CMP_PROPERTY_FETCH_TIMEOUT             = 14;
    byte CMP_PROPERTY_UTRANS_TIMEOUT            = 15;
    byte CMP_PROPERTY_DATE_FORMAT               = 16;
    byte CMP_PROPERTY_NORMALFORM_MAXIMUM        = 17;
    byte CMP_PROPERTY_SERVER_PACKAGE_VERSION    = 18;
    byte CMP_PROPERTY_NLS_NCHAR_LITERAL_REPLACE = 19;
    byte CMP_PROPERTY_NLS_CHARACTERSET          = 20;
    byte CMP_PROPERTY_NLS_NCHAR_CHARACTERSET    = 21;
    byte CMP_PROPERTY_ENDIAN                    = 22;
    
    /* SM Statement Mask */
    int QCP_STMT_MASK_DDL          = 0x00000000;
    /**
     * Category masks use bits 16 and up. The DDL mask is 0, so a DDL statement type carries no
     * category bits.
     */
    int QCP_STMT_MASK_DML          = 0x00010000;
    int QCP_STMT_MASK_DCL          = 0x00020000;
    int QCP_STMT_MASK_EAP          = 0x00030000;
    int QCP_STMT_MASK_SP           = 0x00040000;
    int QCP_STMT_MASK_DB           = 0x00050000;

    /* Statement Type */
    int QCP_STMT_SELECT             = QCP_STMT_MASK_DML | 0x0000;
    /**
     * Each statement type ORs its category mask with a small index in the low 16 bits. For
     * example, QCP_STMT_INSERT is 0x00010000 | 0x0002 = 0x00010002, and QCP_STMT_SELECT_FOR_UPDATE
     * is 0x00010009.
     */
    int QCP_STMT_LOCK_TABLE         = QCP_STMT_MASK_DML | 0x0001;
    int QCP_STMT_INSERT             = QCP_STMT_MASK_DML | 0x0002;
    int QCP_STMT_UPDATE             = QCP_STMT_MASK_DML | 0x0003;
    int QCP_STMT_DELETE             = QCP_STMT_MASK_DML | 0x0004;
    int QCP_STMT_CHECK_SEQUENCE     = QCP_STMT_MASK_DML | 0x0005;
    int QCP_STMT_MOVE               = QCP_STMT_MASK_DML | 0x0006;

    int QCP_STMT_ENQUEUE            = QCP_STMT_MASK_DML | 0x0007;
    int QCP_STMT_DEQUEUE            = QCP_STMT_MASK_DML | 0x0008;

    int QCP_STMT_SELECT_FOR_UPDATE  = QCP_STMT_MASK_DML | 0x0009;

    /**
     * (short)0xFFFF is -1 as a Java short; it gives 65535 only when read as unsigned, for example
     * through & 0xFFFF.
     */
    short CMP_USHORT_MAX = (short)0xFFFF;
    

}

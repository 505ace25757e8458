/*
 * Constants shared by the classes that implement this interface: type tags for message fields,
 * magic and size values, string field names, message-type codes and policy flags. RvDataDispatch
 * reads the sub, reply, data and lid fields of each queued message, and RvListener reads ret from
 * an inbox status message.
 */
package COM.TIBCO.rv;

interface RvConstants
{
  /**
   * Field type tags, kept as bytes; the numbering has gaps.
   */
  static final byte RVMSG_BADDATA = 0;
  static final byte RVMSG_RVMSG = 1;
  static final byte RVMSG_SUBJECT = 2;
  static final byte RVMSG_DATETIME = 3;
  static final byte RVMSG_OPAQUE = 7;
  static final byte RVMSG_STRING = 8;
  static final byte RVMSG_BOOLEAN = 9;
  static final byte RVMSG_IPDATA = 10;
  static final byte RVMSG_INT = 11;
  static final byte RVMSG_UINT = 12;
  static final byte RVMSG_REAL = 13;
  static final byte RVMSG_ENCRYPTED = 32;

  static final int RVMSG_MAGIC = -1722421590;
  static final int RVMSG_CRYPT_MAGIC = -1722421573;
  /**
   * Each value sets a single, distinct bit, so they can be combined with bitwise OR.
   */
  static final int BITVALUE8 = 0x01;
  static final int BITVALUE16 = 0x02;
  static final int BITVALUE32 = 0x04;
  static final int BITVALUE64 = 0x08;
  static final int TINY_SIZE = 120;
  static final int SHORT_SIZE = 121;
  static final int LONG_SIZE = 122;
  static final int LONG_SIZE_BOUND = 30000;
  static final int RVMSG_CRYPT_MIN_SIZE = 9;

  /**
   * Field names used as keys with RvMsg.get, as RvDataDispatch and RvListener do when reading
   * message contents.
   */
  static final String RVA_FN_DATA =			"data";
  static final String RVA_FN_INTERVAL =			"time";
  static final String RVA_FN_LISTEN_ID = 		"lid";
  static final String RVA_FN_MSG_COUNT =		"mcnt";
  static final String RVA_FN_MSG_ID =			"mid";
  static final String RVA_FN_MSG_TYPE =			"mtype";
  static final String RVA_FN_MSG_POLICY =		"mploy";
  static final String RVA_FN_POLICY =			"ploy";
  static final String RVA_FN_REPLY =			"reply";
  static final String RVA_FN_REQ_TYPE =			"req";
  static final String RVA_FN_REQ_ID =			"reqid";
  static final String RVA_FN_STS_CODE =			"sts";
  static final String RVA_FN_STS_TEXT =			"txt";
  static final String RVA_FN_SUBJECT =			"sub";
  static final String RVA_FN_USER_ID =			"uid";
  static final String RVA_FN_VER_MAJOR =		"vmaj";
  static final String RVA_FN_VER_MINOR =		"vmin";
  static final String RVA_FN_VER_UPDATE =		"vupd";
  static final String RVA_FN_RETURN_VAL =		"ret";

  /**
   * Message-type codes, each a distinct single letter.
   */
  static final String RVA_MT_CLOSE =		   	"C";
  static final String RVA_MT_INACTIVITY =		"Q";
  static final String RVA_MT_LINBOX =			"L";
  static final String RVA_MT_LSUBJECT =			"J";
  static final String RVA_MT_SETMODE =			"M";
  static final String RVA_MT_INIT =			   	"I";
  static final String RVA_MT_SEND =			   	"S";
  static final String RVA_MT_SENDREQUEST =		"R";
  static final String RVA_MT_TERM =			   	"T";
  static final String RVA_MT_ADV =			   	"A";
  static final String RVA_MT_DATA =			   	"D";
  static final String RVA_MT_EXIT =			   	"X";
  static final String RVA_MT_STATUS =		   	"V";

  /**
   * The two policy values, 1 and 2, are distinct bits as well.
   */
  static final int RVA_POLICY_RETURN =	1;
  static final int RVA_POLICY_SUPPRESS= 2;
};

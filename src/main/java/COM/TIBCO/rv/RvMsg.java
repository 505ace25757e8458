/*
 * Holds named fields in a Hashtable and converts them to and from a binary wire format. append()
 * stores each value under its name, turning a second value for the same name into a Vector of
 * repeated values, and a dotted name reaches into a nested RvMsg. get() and elements() read the
 * fields back. toByteArray() walks elements() and writes, per field, a length-prefixed name, a
 * type byte and type-specific data, and caches the bytes in wireBuffer until an append or a change
 * to a nested message makes them stale. The package constructor taking bytes reverses this, while
 * readMsg and writeMsg frame a whole message with a total length and a magic header word.
 */
package COM.TIBCO.rv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Container for Rendezvous messages.
 * A RvMsg is a flexible container for 'fielded' data. Each field has a field name, a string. The field datatype
 * can be chosen from a range of internally recognized formats (see RvMsg.append(String fieldName, Object data)
 * for a complete list).
 * Appending several values under the same field name keeps all of them as repeated fields.
 */
public class RvMsg implements RvConstants, RvErrors
{


/**
 * Create an empty RvMsg.
 * The default constructor will create a RvMsg with a capacity of 11 and a load factor of 0.75.
 */
        public RvMsg()
        {
        try
        {
        // writeName and writeString push text through this writer into stringBuff to get its
        // encoded bytes and their count.
        charConverter = new OutputStreamWriter(stringBuff,CHAR_ENCODING);
        }
        catch ( UnsupportedEncodingException e )
        {
        // Fallback when CHAR_ENCODING is refused: encoding then follows the platform default,
        // while readName and readString still decode with CHAR_ENCODING by name.
        charConverter = new OutputStreamWriter(stringBuff);
        }
        }


private static final int INITIAL_CAPACITY = 11;
private static final float INITIAL_LOAD = 0.75F;
/**
 * Used by the writer when encoding and by readName and readString when decoding, so both
 * directions name the same charset.
 */
private static final String CHAR_ENCODING = "UTF8";


                /**
                 * Maps each field name to its value, or to a Vector of values once the name has
                 * been appended more than once; isValidData rejects Vector as a value, so a Vector
                 * here always means repeated fields.
                 */
                protected Hashtable msg = new Hashtable(INITIAL_CAPACITY,INITIAL_LOAD);
                /**
                 * Serialized fields cached by toByteArray; append sets it to null whenever its
                 * data passes isValidData, and toByteArray rebuilds it when it is null or when
                 * nestedChanged() reports a changed nested message.
                 */
                protected byte[] wireBuffer;


        /**
         * Scratch buffer shared by writeName and writeString: each resets it, writes text through
         * charConverter and flushes, so its size is then the encoded byte count. Because it is
         * shared, those methods must not run at the same time on one RvMsg; their caller
         * toByteArray is synchronized.
         */
        ByteArrayOutputStream stringBuff = new ByteArrayOutputStream();
        OutputStreamWriter    charConverter;

/**
 * Add a field to a RvMsg.
 * The field types accepted are:
 * <OL>
 * <LI>String
 * <LI>Date
 * <LI>RvOpaque, a contained byte-array</LI>
 * <LI>RvEncrypted</LI>
 * <LI>RvMsg, a mechanism for building field hierarchies</LI>
 * <LI>Boolean</LI>
 * <LI>Byte, Short, Integer, Long</LI>
 * <LI>Float, Double</LI>
 * <LI>InetAddress</LI>
 * </OL>
 * Appending to a field name that already exists adds a repeated field.
 * A field name containing '.' appends to the nested RvMsg named by the part before the dot.
 * @param fieldName Name of the field.
 * @param data Value of the field. If it is null or of an unrecognized type, no field is appended.
 * @return Boolean signalling whether the RvMsg field was added.
 */
        public synchronized boolean append(String fieldName, Object data)
        {
        int  dotMark;
        Object  old;


        // Null and unsupported types, including Vector, BigInteger and BigDecimal, are refused
        // here before any state changes, and the call returns false.
        if ( isValidData(data) )
                {
                // Cleared before the dotted branch as well, so an append that reaches a nested
                // RvMsg also invalidates this message's cached bytes.
                wireBuffer = null;
                // Only the part before the first dot is looked up here; the rest, which may hold
                // more dots, goes to the nested message. Example: append("a.b.c", x) finds field
                // "a", then calls a.append("b.c", x).
                if ( (dotMark=fieldName.indexOf('.')) >= 0 )
                        {
                        old = msg.get(fieldName.substring(0,dotMark));
                        // When the prefix names repeated fields, the first of them is the target.
                        if ( old instanceof Vector )
                                old = ((Vector)old).firstElement();
                        // If the prefix is missing or is not an RvMsg, nothing is added and false
                        // is returned; no intermediate message is created.
                        if ( old instanceof RvMsg )
                                {
                                return ((RvMsg)old).append(fieldName.substring(dotMark+1),data);
                                }
                        else
                                return false;
                        }
                // put stores data and hands back any earlier value; when there was one, the lines
                // below replace the single entry with a Vector holding the old values then the new
                // one. Example: appending 1, 2 and 3 to "n" leaves n mapped to [1, 2, 3].
                old = msg.put(fieldName,data);
                if ( old != null )
                        {
                        if ( old instanceof Vector )
                                {
                                ((Vector)old).addElement(data);
                                // Puts the grown Vector back in place of the bare data that put
                                // just stored.
                                msg.put(fieldName,old);
                                }
                        else
                                {
                                // Second value for this name: both values move into a new Vector,
                                // the old one first.
                                Vector repeatedFields = new Vector(2);
                                repeatedFields.addElement(old);
                                repeatedFields.addElement(data);
                                msg.put(fieldName,repeatedFields);
                                }
                        }
                return true;
                }
        else
                return false;
        }

/**
 * Add an array of bytes as a field to a RvMsg.
 * An RvOpaque will first be constructed from the byte-array. Refer to RvMsg.append(String,Object) for more details.
 * @param fieldname Name of the field.
 * @param data Contents of the field.
 * @return Boolean signalling whether the RvMsg field was added.
 */
public boolean append(String fieldname, byte[] data)     {return append(fieldname,new RvOpaque(data));}


/**
 * Boolean append.
 */
public boolean append(String fieldname, boolean data)    {return append(fieldname,new Boolean(data));}


/**
 * Byte append.
 */
public boolean append(String fieldname, byte data)       {return append(fieldname,new Byte(data));}


/**
 * Short append.
 */
public boolean append(String fieldname, short data)      {return append(fieldname,new Short(data));}


/**
 * Integer append.
 */
public boolean append(String fieldname, int data)        {return append(fieldname,new Integer(data));}


/**
 * Long append.
 */
public boolean append(String fieldname, long data)       {return append(fieldname,new Long(data));}


/**
 * Float append.
 */
public boolean append(String fieldname, float data)      {return append(fieldname,new Float(data));}


/**
 * Double append.
 */
public boolean append(String fieldname, double data)     {return append(fieldname,new Double(data));}


/**
 * Retrieve a field from a RvMsg.
 * For a repeated field the first value is returned. A field name containing '.' descends into
 * nested RvMsg fields. Null is returned if no such field exists.
 */

public Object get(String fieldId)
        {
        Object      retval;
        int         dotMark;

        // An exact key match is tried before any dotted lookup, so a field literally named "a.b"
        // is returned rather than field b of nested message a.
        if ( (retval=msg.get(fieldId)) != null )
                if ( retval instanceof Vector )
                        return ((Vector)retval).firstElement();
                else
                        return retval;
        else if ( (dotMark=fieldId.indexOf('.')) >= 0 )
                {
                try
                        {
                        // Recurses on the prefix, so a Vector there also resolves to its first
                        // value, then asks that RvMsg for the remainder, which may split again.
                        // Example: get("q.p") with no key "q.p" returns get("q").get("p") if q
                        // holds an RvMsg, else null.
                        if ( (retval=get(fieldId.substring(0,dotMark))) instanceof RvMsg )
                                retval = ((RvMsg)retval).get(fieldId.substring(dotMark+1));
                        else
                                retval = null;
                        }
                catch ( StringIndexOutOfBoundsException e )
                        {
                        retval = null;
                        }
                }
        return retval;
        }


/**
 * Returns one RvDatum per stored value, so a name appended three times yields three entries with
 * the same name; field order follows the Hashtable, not append order, while repeated values keep
 * their append order.
 */
public Enumeration elements()
        {
        Enumeration names  = msg.keys();
        Enumeration fields = msg.elements();
        Vector flattenedFields = new Vector(msg.size());
        String nextName;
        Object nextField;

        // names and fields are walked in lock step to pair each key with its value; this relies on
        // Hashtable's keys() and elements() enumerating the entries in the same order.
        while ( names.hasMoreElements() )
                {
                nextName  = (String)names.nextElement();
                if ( (nextField = fields.nextElement()) instanceof Vector )
                        {
                        Enumeration repeatedFields = ((Vector)nextField).elements();
                        while ( repeatedFields.hasMoreElements() )
                                flattenedFields.addElement(new RvDatum(nextName,repeatedFields.nextElement()));
                        }
                else
                        flattenedFields.addElement(new RvDatum(nextName,nextField));
                }
        return flattenedFields.elements();
        }


/**
 * Create a string representation of the contents of a RvMsg.
 * This is a convenience function for debugging and is not intended for any other use.
 */
                public String toString()
                {
                // Repeated fields appear in their Vector's list form.
                return msg.toString();
                }


/**
 * Constructor to pull in IPC or socket data.
 *
 */
                RvMsg(byte[] wireBuffer) throws RvException
                {


                this();


                ByteArrayInputStream byteStream = new ByteArrayInputStream(this.wireBuffer = wireBuffer);
                DataInputStream dataStream = new DataInputStream(byteStream);
                String name;
                byte   fieldType;

                try {
                // Each pass reads one field: a length-prefixed name, a type byte, then data laid
                // out by type. There is no field count; the loop ends when readName reaches the
                // end of the array and throws EOFException, which the empty catch below treats as
                // normal completion.
                while (true)
                        {
                        name = readName(dataStream);
                        fieldType = dataStream.readByte();
                        switch ( fieldType )
                                {
                        case RVMSG_RVMSG:       // nested message
                                                // Skips the width byte that toByteArray writes
                                                // before a nested message; readMsg then reads the
                                                // framed block of total length, magic word and body.
                                                dataStream.readByte();
                                                append(name,readMsg(dataStream));
                                                break;
                        case RVMSG_DATETIME:    append(name, readDateTime(dataStream));
                                                break;
                        // readOpaque returns byte[], so this resolves to append(String, byte[]),
                        // which wraps the bytes in an RvOpaque.
                        case RVMSG_OPAQUE:      append(name,readOpaque(dataStream));
                                                break;
                        case RVMSG_STRING:      append(name,readString(dataStream));
                                                break;
                        // Boolean data is read as a signed integer of its stated width, and any
                        // nonzero value counts as true; writeBoolean sends one byte of 1 or 0.
                        case RVMSG_BOOLEAN:     if ( readNumber(dataStream,RVMSG_INT).intValue() != 0 )
                                                        append(name,true);
                                                else
                                                        append(name,false);
                                                break;
                        case RVMSG_IPDATA:      append(name,readInetAddress(dataStream));
                                                break;
                        case RVMSG_INT:         // signed integer
                        case RVMSG_UINT:        // unsigned integer
                        case RVMSG_REAL:        // real
                                                // fieldType selects signed, unsigned or real
                                                // decoding; if readNumber meets a width it does not
                                                // handle it returns null, and append then adds
                                                // nothing for this field.
                                                append(name,readNumber(dataStream,fieldType));
                                                break;
                        case RVMSG_ENCRYPTED:   append(name,readEncrypted(dataStream));
                                                break;
                        default:                // a type not read here: skip its data by its length
                                                // Skipping by the length prefix keeps the stream
                                                // positioned at the next field's name.
                                                readBytes(dataStream,readVariableLength(dataStream));
                                                break;
                                }
                        }
                }
                catch ( EOFException e )
                {
                }
                catch ( IOException e )
                {
                // Any other read error, including a negative field length from readBytes, surfaces
                // as RvException with RVMSG_ERR_BAD_DATA and the cause attached; the half-built
                // message is not returned.
                throw new RvException("Error unpacking RvMsg.",RVMSG_ERR_BAD_DATA,e);
                }
                }


/**
 * Serializes the fields into wire format.
 * <B><I>For Internal Use Only.</I></B>
 * The result is cached until the next append() to it or to a nested RvMsg.
 */
final synchronized byte[] toByteArray() throws RvException
        {
        // Reuses the cache only if no nested RvMsg has been changed directly since its own bytes
        // were built; appends through this message's dotted names have already cleared wireBuffer
        // in append.
        if ( wireBuffer != null && !nestedChanged() )
                return wireBuffer;

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        // elements() flattens repeated fields, so each value goes out as its own name-and-value
        // record, and reading them back rebuilds the Vector through append.
        Enumeration       fields = elements();
        RvDatum           nextField;
        String            name;
        Object            data;

        try {
        while ( fields.hasMoreElements() )
                {
                nextField = (RvDatum)fields.nextElement();
                name = nextField.name;
                data = nextField.data;
                // writeName rejects, with RvException, a name whose encoded form exceeds 254
                // bytes.
                writeName(dataStream,name);

                if ( data instanceof String )
                        writeString(dataStream,(String)data);
                else if ( data instanceof Number )
                        writeNumber(dataStream,(Number)data);
                else if ( data instanceof Boolean )
                        writeBoolean(dataStream,(Boolean)data);
                else if ( data instanceof RvMsg )
                        {
                        // A nested message is this type byte, a width byte of LONG_SIZE, then
                        // writeMsg's framed block.
                        dataStream.writeByte(RVMSG_RVMSG);
                        dataStream.writeByte(LONG_SIZE);
                        writeMsg(dataStream,(RvMsg)data);
                        }
                else if ( data instanceof RvOpaque )
                        writeOpaque(dataStream,(RvOpaque)data);
                else if ( data instanceof RvEncrypted )
                        writeEncrypted(dataStream,(RvEncrypted)data);
                else if ( data instanceof Date )
                        writeDateTime(dataStream,(Date)data);
                else if ( data instanceof InetAddress )
                        writeInetAddress(dataStream,(InetAddress)data);
                else
                        System.out.println("Error writing byte array for message, unrecognized class " + data.getClass().getName());
                }
        }
        catch ( IOException e )
        {
           // An IOException is only reported on standard output; the bytes written so far are
           // still cached and returned below.
           System.out.println("Caught IOException trying to build wire message...");
           e.printStackTrace();
        }

        // An empty message yields an empty array.
        return (wireBuffer=byteStream.toByteArray());
        }


/**
 * Tells whether a nested RvMsg, at any depth, has changed since its wire format was cached.
 */
private boolean nestedChanged()
        {
        // Checks each value, including every element of repeated fields, and recurses so a change
        // several levels down is found; a nested message with a null wireBuffer has been appended
        // to since it was last serialized, or has never been serialized.
        Enumeration fields = elements();
        Object data;

        while ( fields.hasMoreElements() )
                {
                data = ((RvDatum)fields.nextElement()).data;
                if ( data instanceof RvMsg && ( ((RvMsg)data).wireBuffer == null || ((RvMsg)data).nestedChanged() ) )
                        return true;
                }
        return false;
        }



        private final String readName(DataInputStream dataStream) throws IOException, EOFException
        {
        // The length byte is unsigned, 0 to 255, and counts the trailing null that writeName adds.
        // Example: "bid" arrives as 4, 'b', 'i', 'd', 0 and comes back as "bid"; a length of 1
        // holding only the null, or a length of 0, gives an empty string.
        int strLength = dataStream.readUnsignedByte();

        if ( strLength > 0 )
                {
                byte[] strbuff = new byte[strLength];
                dataStream.readFully(strbuff,0,strLength);
                if ( strbuff[strLength-1] == 0 )
                        --strLength;       //Don't include the null terminator in new String()
                if ( strLength > 0 )
                        return new String(strbuff,0,strLength,CHAR_ENCODING);
                }
        return new String();
        }



private final void writeName(DataOutputStream dataStream, String name) throws IOException, RvException
        {
        // Encodes first so the limit applies to encoded bytes, not characters: 254 bytes plus the
        // null terminator is the most one unsigned length byte can count.
        stringBuff.reset();
        charConverter.write(name);
        charConverter.flush();
        if ( stringBuff.size() > 254 )
                throw new RvException("Field name too long.",RV_INVALID_FIELD_NAME);
        dataStream.writeByte(stringBuff.size()+1);
        dataStream.write(stringBuff.toByteArray());
        dataStream.writeByte(0);
        }



        private final String readString(DataInputStream dataStream) throws IOException, EOFException
        {
        // Same null stripping as readName, but the length uses the variable-length encoding, so
        // strings are not limited to 255 bytes.
        int strLength = readVariableLength(dataStream);

        if ( strLength > 0 )
                {
                byte[] strbuff = readBytes(dataStream,strLength);
                if ( strbuff[strLength-1] == 0 )
                        --strLength;       //Don't include the null terminator in new String()
                if ( strLength > 0 )
                        return new String(strbuff,0,strLength,CHAR_ENCODING);
                }
        return new String();
        }



        private final void writeString(DataOutputStream dataStream, String str) throws IOException
        {
        // The length counts the encoded bytes plus the null terminator. Example: "hi" goes out as
        // RVMSG_STRING, a length of 3 in writeVariableLength's encoding, then 'h', 'i', 0.
        stringBuff.reset();
        charConverter.write(str);
        charConverter.flush();
        dataStream.writeByte(RVMSG_STRING);
        writeVariableLength(dataStream,stringBuff.size()+1);
        dataStream.write(stringBuff.toByteArray());
        dataStream.writeByte(0); // null terminator; stripped on incoming parse
        }



        private final Number readNumber(DataInputStream dataStream, int targetType) throws IOException, EOFException
        {
        // The byte after the type gives the width; targetType, the type byte the caller already
        // read, decides how those bits are read. An unknown width or type yields null.
        byte numType = dataStream.readByte();
        switch(targetType)
                {
                case RVMSG_INT:         // signed integer
                                        switch(numType)
                                        {
                                        case BITVALUE8:   return new Byte(dataStream.readByte());
                                        case BITVALUE16:  return new Short(dataStream.readShort());
                                        case BITVALUE32:  return new Integer(dataStream.readInt());
                                        case BITVALUE64:  return new Long(dataStream.readLong());
                                        }
                                        return null;

                case RVMSG_UINT:        // unsigned integer
                                        switch(numType)
                                        {
                                        // Unsigned values move to the next wider signed type so
                                        // they stay nonnegative: 8-bit to Short, 16-bit to
                                        // Integer, 32-bit to Long.
                                        case BITVALUE8:   return new Short((short)dataStream.readUnsignedByte());
                                        case BITVALUE16:  return new Integer(dataStream.readUnsignedShort());
                                        case BITVALUE32:
                                                {
                                                long l = dataStream.readInt();
                                                // Example: bytes FF FF FF FF read as -1, and adding
                                                // 4294967296 gives 4294967295.
                                                if ( l < 0 )
                                                        l += 0x100000000L;
                                                return new Long(l);
                                                }
                                        // There is no wider primitive, so a 64-bit unsigned value
                                        // with its top bit set comes back as a negative Long.
                                        case BITVALUE64:  return new Long(dataStream.readLong());
                                        }
                                        return null;

                case RVMSG_REAL:        // real
                                        switch(numType)
                                        {
                                        case BITVALUE32:  return new Float(dataStream.readFloat());
                                        case BITVALUE64:  return new Double(dataStream.readDouble());
                                        }
                                        return null;
                }
                return null;
        }



        private final void writeNumber(DataOutputStream dataStream, Number numericData) throws IOException
        {
        // Every integer is written as RVMSG_INT, signed, at the width of its Java type, so a value
        // that arrived as RVMSG_UINT goes back out signed and wider. Example: an unsigned 8-bit
        // 200, read as Short 200, is written as a signed 16-bit 200.
        if ( numericData instanceof Byte )
                {
                dataStream.writeByte(RVMSG_INT);
                dataStream.writeByte(BITVALUE8);
                dataStream.writeByte(numericData.byteValue());
                }
        else if ( numericData instanceof Short )
                {
                dataStream.writeByte(RVMSG_INT);
                dataStream.writeByte(BITVALUE16);
                dataStream.writeShort(numericData.shortValue());
                }
        else if ( numericData instanceof Integer || numericData instanceof AtomicInteger )
                {
                dataStream.writeByte(RVMSG_INT);
                dataStream.writeByte(BITVALUE32);
                dataStream.writeInt(numericData.intValue());
                }
        else if ( numericData instanceof Long || numericData instanceof AtomicLong )
                {
                dataStream.writeByte(RVMSG_INT);
                dataStream.writeByte(BITVALUE64);
                dataStream.writeLong(numericData.longValue());
                }
        else if ( numericData instanceof Float )
                {
                dataStream.writeByte(RVMSG_REAL);
                dataStream.writeByte(BITVALUE32);
                dataStream.writeFloat(numericData.floatValue());
                }
        else    // Double, and any other Number that isValidData accepts, as a real
                {
                dataStream.writeByte(RVMSG_REAL);
                dataStream.writeByte(BITVALUE64);
                dataStream.writeDouble(numericData.doubleValue());
                }
        }



        private final void writeBoolean(DataOutputStream dataStream, Boolean boolVal) throws IOException
        {
         // Written at 8 bits; the constructor reads it back through readNumber with RVMSG_INT,
         // giving a Byte.
         dataStream.writeByte(RVMSG_BOOLEAN);
         dataStream.writeByte(BITVALUE8);
         dataStream.writeByte(boolVal.booleanValue()?1:0);
        }
/**
 * static public method to read a RvMsg from a DataInputStream.
 */
        public static final RvMsg readMsg(DataInputStream dataStream) throws IOException, EOFException, RvException
        {
        // msgLength counts the whole frame including these two 4-byte words, so the body is
        // msgLength - 8, matching writeMsg's 8 + body length. A frame length under 8 gives a
        // negative body length, which readBytes rejects with IOException.
        int msgLength  = dataStream.readInt();
        int msgHeader = dataStream.readInt();



        if ( msgHeader == RVMSG_MAGIC )
                {
                return new RvMsg(readBytes(dataStream,msgLength-8));
                }
        // On a bad header the body is not read, so the stream is left just past the two header
        // words.
        throw new RvException("Invalid Message Header",RVMSG_ERR_BAD_DATA);
        }



static final RvMsg readMsg(byte[] opaqueMessage) throws IOException, EOFException, RvException
        {
        // Wraps the array so the same frame parsing applies; bytes after the frame are not read.
        return readMsg(new DataInputStream(new ByteArrayInputStream(opaqueMessage)));
        }
/**
 * static public method to write to a DataOutputStream.
 * The message body is the cached wire format of the RvMsg if it has one.
 */
        public static final void writeMsg(DataOutputStream dataStream, RvMsg msgData) throws IOException, RvException
        {
        // toByteArray may return the cached bytes, so an unchanged message is not encoded again on
        // each write.
        byte[] rvMsg = msgData.toByteArray();
        dataStream.writeInt(8+rvMsg.length);
        dataStream.writeInt(RVMSG_MAGIC);
        dataStream.write(rvMsg,0,rvMsg.length);
        }



static final byte[] writeMsg(RvMsg msgData) throws RvException
        {
        ByteArrayOutputStream opaqueByteStream;

        try
                {
                opaqueByteStream = new ByteArrayOutputStream();
                writeMsg(new DataOutputStream(opaqueByteStream),msgData);
                return opaqueByteStream.toByteArray();
                }
        catch ( IOException e )
                {
                // An IOException yields null instead of an exception.
                return null;
                }
        }

        private final byte[] readOpaque(DataInputStream dataStream) throws IOException, EOFException
        {
        // Raw bytes sized by a variable-length prefix; unlike strings there is no terminator to
        // strip.
        return readBytes(dataStream,readVariableLength(dataStream));
        }

        private static byte[] readBytes(DataInputStream dataStream, int length) throws IOException, EOFException
        {
        // A negative length, possible when a 2- or 4-byte length word is smaller than its own
        // size, is rejected as bad data.
        if ( length < 0 )
                throw new IOException("Invalid field length.");
        // Memory grows in chunks of at most 8192 bytes as data actually arrives, so a large
        // declared length does not allocate its full size up front; a length of 0 returns an empty
        // array without reading.
        int chunkSize = Math.min(length,8192);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        while ( length > 0 )
                {
                // read may return fewer bytes than asked, so the loop continues until length
                // reaches zero; -1 means the stream ended early.
                int count = dataStream.read(chunk,0,Math.min(chunk.length,length));
                if ( count < 0 )
                        throw new EOFException();
                bytes.write(chunk,0,count);
                length -= count;
                }
        return bytes.toByteArray();
        }



        private final void writeOpaque(DataOutputStream dataStream, RvOpaque opaqueData) throws IOException
        {
        // Written as type, variable length, then the raw bytes, the layout readOpaque expects.
        byte[] dataBuff = opaqueData.contents;
        dataStream.writeByte(RVMSG_OPAQUE);
        writeVariableLength(dataStream,dataBuff.length);
        dataStream.write(dataBuff,0,dataBuff.length);
        }

        private final RvEncrypted readEncrypted(DataInputStream dataStream) throws IOException, EOFException, RvException
        {
        // Skips the width byte written by writeEncrypted.
        dataStream.readByte();
        int dataLength;
        int dataHeader;

        // mark and reset let the length and magic words be checked and then read again as part of
        // the copy; this works because the constructor reads from a ByteArrayInputStream, which
        // supports mark.
        dataStream.mark(8);
        dataLength = dataStream.readInt();
        dataHeader = dataStream.readInt();
        if ( dataHeader != RVMSG_CRYPT_MAGIC )
                {
                throw new RvException("Error unpacking RvMsg",RVMSG_ERR_BAD_DATA);
                }
        // dataLength counts the 8 header bytes themselves, so a smaller value cannot even hold the
        // header.
        if ( dataLength < 8 )
                {
                throw new RvException("Error unpacking RvMsg",RVMSG_ERR_BAD_DATA);
                }
        dataStream.reset();
        /*Re-read from the mark so the length and header stay part of the copied bytes*/
        return new RvEncrypted(readBytes(dataStream,dataLength));
        }



        private final void writeEncrypted(DataOutputStream dataStream, RvEncrypted encryptedData) throws IOException
        {

        /*Pre-formatted ENCRYPTED msg is byte-copied here.*/
        byte[] dataBuff = encryptedData.contents;
        // contents must already start with its own length and RVMSG_CRYPT_MAGIC words, because
        // readEncrypted expects them right after the width byte.
        dataStream.writeByte(RVMSG_ENCRYPTED);
        dataStream.writeByte(LONG_SIZE);
        dataStream.write(dataBuff,0,dataBuff.length);


        }

        private final Date readDateTime(DataInputStream dataStream) throws IOException, EOFException
        {
        // Skips the width byte.
        dataStream.readByte();
        long mseconds;
        int seconds;
        int micros;


        seconds = dataStream.readInt();
        micros  = dataStream.readInt();
        // the high byte of the second word extends the seconds, the low 24 bits hold microseconds
        mseconds= (micros&~0xff000000)/1000L + 1000L*((((long)micros&0xff000000)<<8)|((long)seconds&0xffffffffL));
        // Example: seconds 1 and micros 500000 give 500 + 1000 * 1 = 1500 milliseconds; any part
        // below a millisecond is dropped by the integer division.
        return new Date(mseconds);
        }



        private final void writeDateTime(DataOutputStream dataStream, Date datetime) throws IOException
        {
        long   seconds;
        long   micros;
        int    lowWord;
        int    highWord;
        long   mseconds = datetime.getTime();

        dataStream.writeByte(RVMSG_DATETIME);
        dataStream.writeByte(BITVALUE64);
        seconds   = Math.floorDiv(mseconds,1000L);     // keeps micros >= 0 before 1970
        // Example: -1 ms gives seconds -1 and micros 999000, not seconds 0 and micros -1000.
        micros    = (mseconds - seconds*1000L)*1000L;
        // Example: 1500 ms gives lowWord 1 and highWord 500000. Bits 32 to 39 of seconds go into
        // the high byte of highWord, and micros, always below 1000000, fits in its low 24 bits.
        lowWord   = (int) seconds;
        highWord  = (int) (((seconds&0xff00000000L)>>8)|(micros&0xffffffL));
        dataStream.writeInt(lowWord);
        dataStream.writeInt(highWord);
        }



        private final InetAddress readInetAddress(DataInputStream dataStream) throws IOException, EOFException
        {
        dataStream.readByte();
        int intValue = dataStream.readInt();
        // a dotted literal, so getByName makes no name lookup
        return InetAddress.getByName((new StringBuffer( String.valueOf((intValue>>>24) & 0xff) )
                        .append(".")
                        .append((intValue>>>16) & 0xff)
                        .append(".")
                        .append((intValue>>>8) & 0xff)
                        .append(".")
                        .append(intValue & 0xff)
                        ).toString());
        }



        private final void writeInetAddress(DataOutputStream dataStream, InetAddress addr) throws IOException
        {
        int intValue;
        // Packs bytes 0 to 3 of getAddress() with the first octet in the top byte, the inverse of
        // readInetAddress. Each byte is masked after shifting because Java bytes are signed: 0xC0
        // is -64, and unmasked its sign bits would overwrite the higher octets.
        byte[] addrArray = addr.getAddress();
        intValue = 0;
        intValue |= (addrArray[3] << 0)  & 0x000000ff;
        intValue |= (addrArray[2] << 8)  & 0x0000ff00;
        intValue |= (addrArray[1] << 16) & 0x00ff0000;
        intValue |= (addrArray[0] << 24) & 0xff000000;
        dataStream.writeByte(RVMSG_IPDATA);
        dataStream.writeByte(BITVALUE32);
        dataStream.writeInt(intValue);
        }



        private final int readVariableLength(DataInputStream dataStream) throws IOException, EOFException
        {
        // The first unsigned byte is either the length itself or one of the markers SHORT_SIZE and
        // LONG_SIZE; after a marker, the 2- or 4-byte word counts its own size, which is
        // subtracted. Example: SHORT_SIZE followed by 1002 yields 1000.
        int size = dataStream.readUnsignedByte();
        switch(size)
                {
                case SHORT_SIZE: // 2-byte length follows
                        return dataStream.readShort() - 2;

                case LONG_SIZE:  // 4-byte length follows
                        return dataStream.readInt() - 4;

                default:
                        break;
                }
        return size;
        }



        private final void writeVariableLength(DataOutputStream dataStream, int length) throws IOException
        {
        // Mirror of readVariableLength: a length below TINY_SIZE goes in one byte, a larger one as
        // a marker and a word that includes its own 2 or 4 bytes. The one-byte form must never
        // equal SHORT_SIZE or LONG_SIZE, or the reader would take it as a marker.
        if (length < TINY_SIZE)
                {
                dataStream.writeByte(length);
                }
	else if (length < LONG_SIZE_BOUND)
		{
                length += 2;
                dataStream.writeByte(SHORT_SIZE);
                dataStream.writeShort(length);
		}
	else
		{
                length += 4;
                dataStream.writeByte(LONG_SIZE);
                dataStream.writeInt(length);
		}
        }


/**
 * static package-access method .
 * <B><I>For Internal Use Only.</I></B>
 * Tells whether an object is of a type a RvMsg field may hold.
 */

static boolean isValidData(Object data)
        {
        // Decides what append accepts and so what toByteArray has to encode; BigInteger and
        // BigDecimal are refused even though they are Numbers, and null matches no instanceof
        // test, so it is refused too.
        return data instanceof String
                        || (data instanceof Number && !(data instanceof BigInteger || data instanceof BigDecimal))
                        || data instanceof Boolean
                        || data instanceof RvMsg
                        || data instanceof RvOpaque
                        || data instanceof RvEncrypted
                        || data instanceof Date
                        || data instanceof InetAddress;
        }
}

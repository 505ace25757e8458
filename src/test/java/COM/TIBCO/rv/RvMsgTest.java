/*
 * Checks RvMsg encoding by writing with writeMsg and reading back with readMsg. Every supported
 * field type must survive the round trip, and unsupported values are refused at append. Dotted
 * names must reach into nested messages, bytes of a field the reader cannot use must be skipped,
 * long fields must come back whole, and a wrong stream start must be refused.
 */
package COM.TIBCO.rv;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RvMsgTest
{
  /**
   * Round trip through a byte array, so whatever comes back was rebuilt from the encoding alone.
   */
  static RvMsg trip(RvMsg msg) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    RvMsg.writeMsg(new DataOutputStream(bytes), msg);
    return RvMsg.readMsg(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
  }

  @Test
  public void everyTypeSurvivesTheWire() throws Exception
  {
    // Dates named for lying past 2038 and before 1970, each with a millisecond part, must come
    // back equal, milliseconds included.
    Date when = new Date(1765540215123L);
    Date after2038 = new Date(2208988800123L);
    Date before1970 = new Date(-315619199500L);
    RvMsg inner = new RvMsg();
    inner.append("inner", "deep");
    RvMsg msg = new RvMsg();
    msg.append("s", "text");
    msg.append("i", 42);
    msg.append("l", 1L << 40);
    msg.append("d", 2.5);
    msg.append("b", true);
    msg.append("t", when);
    msg.append("t2040", after2038);
    msg.append("t1960", before1970);
    // A byte array comes back as RvOpaque rather than byte[].
    msg.append("o", new byte[] {1, 2, 3});
    msg.append("outer", inner);
    msg.append("r", "first");
    msg.append("r", "second");
    // An AtomicInteger comes back as the plain Integer 5; the address is checked after a second
    // round trip.
    msg.append("counter", new AtomicInteger(5));
    msg.append("ip", InetAddress.getLoopbackAddress());

    RvMsg back = trip(msg);

    assertEquals("text", back.get("s"));
    assertEquals(Integer.valueOf(42), back.get("i"));
    assertEquals(Long.valueOf(1L << 40), back.get("l"));
    assertEquals(Double.valueOf(2.5), back.get("d"));
    assertEquals(Boolean.TRUE, back.get("b"));
    assertEquals(when, back.get("t"));
    assertEquals(after2038, back.get("t2040"));
    assertEquals(before1970, back.get("t1960"));
    assertArrayEquals(new byte[] {1, 2, 3}, ((RvOpaque)back.get("o")).contents);
    assertEquals("deep", back.get("outer.inner"));
    // get returns the first of the repeated fields, while elements() lists both in append order.
    assertEquals("first", back.get("r"));
    List<Object> repeated = new ArrayList<Object>();
    for (Enumeration e = back.elements(); e.hasMoreElements(); )
    {
      RvDatum datum = (RvDatum)e.nextElement();
      if (datum.name.equals("r"))
        repeated.add(datum.data);
    }
    assertEquals(Arrays.asList("first", "second"), repeated);
    assertEquals(Integer.valueOf(5), back.get("counter"));
    assertEquals(InetAddress.getLoopbackAddress(), trip(back).get("ip"));
  }

  @Test
  public void rejectsValuesItCannotCarry()
  {
    RvMsg msg = new RvMsg();
    // append returns false for null, for a BigInteger and for a dotted name whose first part is
    // not a nested message, and none of them is stored.
    assertFalse(msg.append("n", (Object)null));
    assertFalse(msg.append("big", BigInteger.ONE));
    assertFalse(msg.append("missing.child", "x"));
    assertNull(msg.get("n"));
  }

  @Test
  public void dottedNamesAppendIntoNestedMessages() throws Exception
  {
    RvMsg msg = new RvMsg();
    msg.append("outer", new RvMsg());
    assertTrue(msg.append("outer.added", 7));
    assertEquals(Integer.valueOf(7), trip(msg).get("outer.added"));
    ((RvMsg)msg.get("outer")).append("late", 8);
    assertEquals(Integer.valueOf(8), trip(msg).get("outer.late"));
  }

  @Test
  public void skipsFieldsOfATypeItDoesNotRead() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Hand-written bytes for a field the reader turns into no value, followed by a normally
    // encoded message; toString showing only s proves those bytes were passed over.
    out.writeByte(4);
    out.writeBytes("arr\0");
    out.writeByte(20);
    out.writeByte(3);
    out.write(new byte[] {1, 2, 3});
    RvMsg known = new RvMsg();
    known.append("s", "after");
    out.write(known.toByteArray());

    RvMsg back = new RvMsg(bytes.toByteArray());

    assertEquals("{s=after}", back.toString());
  }

  @Test
  public void longFieldsUseTheWiderLengthForms() throws Exception
  {
    // Lengths of 200, 40000 and 35000 exercise the wider length forms, and the last opaque byte is
    // set so that a truncated read would fail.
    char[] medium = new char[200];
    char[] large = new char[40000];
    Arrays.fill(medium, 'm');
    Arrays.fill(large, 'L');
    byte[] opaque = new byte[35000];
    opaque[34999] = 9;
    RvMsg msg = new RvMsg();
    msg.append("medium", new String(medium));
    msg.append("large", new String(large));
    msg.append("opaque", opaque);

    RvMsg back = trip(msg);

    assertEquals(new String(medium), back.get("medium"));
    assertEquals(new String(large), back.get("large"));
    assertArrayEquals(opaque, ((RvOpaque)back.get("opaque")).contents);
  }

  @Test(expected = RvException.class)
  public void readRefusesAWrongHeader() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Two ints that readMsg does not accept as the start of a message, so it must throw
    // RvException.
    out.writeInt(8);
    out.writeInt(12345);
    RvMsg.readMsg(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
  }
}

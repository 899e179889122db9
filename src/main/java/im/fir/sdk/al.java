package im.fir.sdk;

import java.util.HashMap;

/**
 * Detail fields that go with one report made through c_2.a(Throwable, al). They are sent as
 * "detail".
 */
public class al extends HashMap<String, String>
{
}

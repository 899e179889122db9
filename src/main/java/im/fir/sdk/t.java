package im.fir.sdk;

import java.util.HashMap;

/**
 * User fields that the app may hand to c_2.a(t). They are sent with every error report as
 * "user".
 */
public class t extends HashMap<String, String>
{
}

package im.fir.sdk;

import java.util.HashMap;

/**
 * User fields that the app may hand to CrashReporter.setUser(UserInfo). They are sent with every
 * error report as "user".
 */
public class UserInfo extends HashMap<String, String>
{
}

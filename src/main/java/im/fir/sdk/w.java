package im.fir.sdk;

/**
 * The data could not be sent (no connection, the server could not be reached).
 */
final class w
  extends Exception
{
  w(Throwable cause)
  {
    super(cause);
  }
}

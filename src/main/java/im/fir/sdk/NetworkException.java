/*
 * Wraps the IOException from ApiRequest.request as its cause; this is the only failure that makes
 * an error report go to disk.
 */
package im.fir.sdk;

/**
 * The data could not be sent (no connection, the server could not be reached).
 */
final class NetworkException
  extends Exception
{
  NetworkException(Throwable cause)
  {
    super(cause);
  }
}

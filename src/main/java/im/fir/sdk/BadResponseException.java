/*
 * A checked exception that carries only a message: ApiRequest puts the HTTP status and body in it,
 * and VersionAnswer puts the raw answer.
 */
package im.fir.sdk;

/**
 * The server answered, but not with a success, or with an answer that can't be read.
 */
final class BadResponseException
  extends Exception
{
  BadResponseException(String message)
  {
    super(message);
  }
}

/*
 * Sends signed JSON POST requests to a set of endpoint URLs. Each body is hashed with SHA1 after a
 * key is put in front of it, and the digest travels in a Content-Hash header. Validate checks a
 * response against its hash in the same way. The static _urls and _key give the defaults that
 * constructors copy when none are passed. Request objects, sync calls and sessions are built from
 * an instance and receive it, along with its retry count.
 */
package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
public class Connection
{
  @NonNull
   static URL[]      _urls = new URL[0];
  @NonNull
   static String     _key = "";

  @NonNull
  private final URL[]      urls;
  @NonNull
  private final String     key;

  /**
   * Passed to requests made by RequestStartWithListener and the two Sync methods; Request() leaves
   * it for the caller to set.
   */
  private      int         retryCount = -1;

  @Keep
  public Connection()
  {
    this.urls = _urls;
    this.key = _key;
  }

  @Keep
  public Connection( @NonNull String key)
  {
    this.urls = _urls;
    this.key = key;
  }

  @Keep
  public Connection(@NonNull URL[] urls)
  {
    this.urls = urls;
    this.key = _key;
  }

  @Keep
  public Connection(@NonNull URL[] urls, @NonNull String key)
  {
    this.urls = urls;
    this.key = key;
  }

  @Keep
  public void SetRetryCount(int retryCount)
  {
    this.retryCount = retryCount;
  }

  @CheckResult
  @NonNull
  @Keep
  public Request Request(@NonNull Request.Data data)
  {
    // Returns an unstarted request with no retry count or listener; the caller configures and
    // starts it.
    return new Request(data, this);
  }

  @NonNull
  @Keep
  public Request RequestStartWithListener(@NonNull Request.Data data, @Nullable Request.Listener listener)
  {
    Request req = new Request(data, this);
    req.SetRetryCount(retryCount);
    req.SetListener(listener);
    req.Start();
    return req;
  }

  @CheckResult
  @Nullable
  @Keep
  public String SyncRequest(@NonNull Request.Data data)
  {
    Request req = new Request(data, this);
    req.SetRetryCount(retryCount);
    return req.Sync();
  }

  @CheckResult
  @Nullable
  @Keep
  public Pair<String, String> SyncRequestWithoutValidation(@NonNull Request.Data data)
  {
    Request req = new Request(data, this);
    req.SetRetryCount(retryCount);
    return req.SyncWithoutValidation();
  }

  @CheckResult
  @Nullable
  @Keep
  public String Validate(@NonNull Pair<String, String> hashToReq)
  {
    String hash = GetHash(hashToReq.first);
    // Pair.first is the body and second its claimed hash. A mismatch yields null, a match returns
    // the body.
    if(hash.compareTo(hashToReq.second) != 0) return null;
    return hashToReq.first;
  }

  @CheckResult
  @Nullable
  @Keep
  public HttpURLConnection BuildUrlConnection(@NonNull String request, int index) throws IOException
  {
    // The index selects one configured URL. Out of range, or with no URLs at all, the result is
    // null rather than an exception.
    if( 0 > index || index >= urls.length)
    {
      return null;
    }

    String digest = GetHash(request);
    HttpURLConnection urlConnection = (HttpURLConnection) urls[index].openConnection();
    urlConnection.setDoInput(true);
    urlConnection.setDoOutput(true);
    urlConnection.setRequestMethod("POST");
    urlConnection.setRequestProperty("Content-Type", "application/json");
    urlConnection.setRequestProperty("Content-Hash", digest);
    // The body is written while the connection is built, so the caller only has to read the
    // response. getBytes uses the platform default charset, which must match the charset GetHash
    // hashes with.
    urlConnection.getOutputStream().write(request.getBytes());
    return urlConnection;
  }

  @CheckResult
  @NonNull
  @Keep
  public String GetHash(@NonNull String request)
  {
    MessageDigest sha1;
    try {
      // Returns an empty string if SHA1 is unavailable, so the Content-Hash header is then empty.
      sha1 = MessageDigest.getInstance("SHA1");
    } catch (NoSuchAlgorithmException e) {return "";}
    // The key comes before the request, so the same body signed with a different key gives a
    // different digest.
    sha1.update((key + request).getBytes());
    byte[] digest = sha1.digest();
    return Utils.AsHex(digest);
  }

  @CheckResult
  @NonNull
  @Keep
  public Session OpenSession()
  {
    return new Session(this);
  }
}

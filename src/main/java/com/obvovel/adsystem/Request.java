package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

//!
//! Transmits a string to a webserver and requests a string in return.
//!
@Keep public class Request
{
  //!
  //! Means of defining request data.
  //!
  //! Enables the user to define request data in any of the following means:
  //! <ul><li>Object set</li>
  //! <li>Raw string</li>
  //! <li>Both: raw string will be preffered but object will be used if string is null</li>
  //! <li>None: raw string will be automatically generated from object set and defaults</li>
  //! </ul>
  //!
  @Keep public static class Data
  {

                          @Keep public                          Data                  () { data = new JSONObject(); }
                          @Keep public                          Data                  ( final @NonNull JSONObject data_) { data = data_; }
                          @Keep public                          Data                  ( final @NonNull JSONObject data_, boolean addDefaultData) { data = data_; addDefaults = addDefaultData; }
                          @Keep public                          Data                  ( final @NonNull String      data_) { data = new JSONObject(); rawData = data_; }
                          /**
                           * Null resets to an empty object, so data is never null.
                           */
                          @Keep public                          void                  SetData               ( final @Nullable JSONObject data_) { data = data_ != null ? data_ : new JSONObject(); }
                          @Keep public                          void                  SetRawData            ( final @Nullable String      data_) { rawData = data_; }
                          @Keep public                          void                  SetAddDefaults         (final boolean b) { addDefaults = b; }
  @CheckResult
                          @Keep public @NonNull                     String                Build                 () { return rawData != null ? rawData : (addDefaults ? Utils.JSONExtend(_defaultData, data).toString() : data.toString()); }
          /**
           * Merges new entries into the process-wide defaults that every Data with addDefaults
           * shares. The field is static and unsynchronized.
           */
          static                                                         void                  ApplyDefaultData      ( final @NonNull JSONObject data) { _defaultData = Utils.JSONExtend(_defaultData, data, true); }
          /**
           * Replaces the defaults with a copy of data, or with an empty object for null, so later
           * changes to the caller's object have no effect.
           */
          static                                                         void                  ResetDefaultData      ( final @Nullable JSONObject data)  { _defaultData = data != null ? Utils.JSONCopy(data) : new JSONObject(); }
          @NonNull static JSONObject                            _defaultData          = new JSONObject();


  private @NonNull JSONObject data;
  private @Nullable String rawData = null;
  private boolean addDefaults = true;
  };

  @Keep public enum ECode
  {
    TIMEOUT(0),
    NO_INTERNET(1),
    CANNOT_CONNECT(2),
    UNRESOLVED_HOST(3),
    UNKNOWN(4);

    private final int value;

    ECode(int value) { this.value = value; }

    public int asInt() { return value; }
  }

  //!
  //! Receives callbacks of an asynchronous request.
  //!
  @Keep static public class Listener
  {
    //!
    //! Response fetched and not validated.
    //!
    //! Unless this callback returns true the response won't be validated.
    //!
    //! \param response Server's response.
    //!
    //! \remark Called when server responds
    //!
    //! \return false to stop processing or true to process response further
    //!
    protected boolean                       OnResponseReceived(@NonNull Pair<String, String> response) { return true; }
    //!
    //! Response fetched and validated
    //!
    //! \param response Server's response.
    //
    protected void                           OnResponseValidated(@NonNull String response) {}
    //!
    //! Response failed validation
    //!
    //! \param response Pair of server's responses - response at first position and header at second/
    //
    protected void                           OnResponseValidationFailed(@NonNull Pair<String, String> response) {}
    //!
    //! Request failed
    //!
    //! \param error Cause of the failure.
    //
    protected void                           OnRequestFailed(@NonNull Error error) {}
    //!
    //! Request canceled
    //!
    protected void                           OnRequestCanceled() {}
  }

  //!
  //! Synchronous process.
  //!
  //! Fetches data from the server synchronously and validates it.
  //!
  //! \return Validated response in case of success, null otherwise
  //!
  @CheckResult @Keep @Nullable public String Sync     ()
    {
      // Returns null when every address failed or the retries ran out. Otherwise the body is
      // passed to Validate, which may also return null.
      Pair<String, String> response = SyncWithoutValidation();
      if(response == null)
        return null;
      return asConnection.Validate(response);
    }
  //!
  //! Synchronous process.
  //!
  //! Fetches data from the server synchronously without validating it.
  //!
  //! \return Pair of response and its hash header in case of success, null otherwise
  //!
  @CheckResult @Keep @Nullable public Pair<String, String> SyncWithoutValidation     ()
  {
    try {
      return  SendRequest();
    }
    catch (IOException e) {
      return null;
    }
  }
  //!
  //! Asynchronous process:
  //!
  //! Starts fetching data from the server on a new thread and reports the outcome to the listener.
  //!
  //! \see Cancel
  //
  @Keep public void                           Start      ()
                                                    {
                                                        // Each outcome reports exactly one callback and then
                                                        // clears the listener. A Cancel that interrupts the
                                                        // socket read arrives as InterruptedIOException. A
                                                        // timeout must be caught before IOException because
                                                        // it is a subclass of InterruptedIOException.
                                                        thread = new Thread(new Runnable() { @WorkerThread public void run() {
                                                            Pair<String, String> response;
                                                            try {
                                                              response = SendRequest();
                                                            }
                                                            // Each path reads the listener once, so a
                                                            // SetListener(null) from another thread cannot
                                                            // clear it between the check and the call.
                                                            catch(SocketTimeoutException e) {
                                                              Listener current = listener;
                                                              if(current != null)
                                                                current.OnRequestFailed( new Error("Couldn't get response", e) );
                                                              listener = null;
                                                              return;
                                                            }
                                                            catch(InterruptedIOException e) {
                                                              Listener current = listener;
                                                              if(current != null)
                                                                current.OnRequestCanceled();
                                                              listener = null;
                                                              return;
                                                            }
                                                            catch(IOException e)
                                                            {
                                                              Listener current = listener;
                                                              if(current != null)
                                                                current.OnRequestFailed( new Error("Couldn't get response", e) );
                                                              listener = null;
                                                              return;
                                                            }
                                                            // The listener may have been cleared with
                                                            // SetListener(null) during the fetch. In that case
                                                            // the response is dropped without validation.
                                                            Listener current = listener;
                                                            if(current == null)
                                                              return;

                                                            // When the listener returns false, neither the
                                                            // validated nor the failed callback is made.
                                                            if(!current.OnResponseReceived(response))
                                                              return;

                                                            String validatedResponse = asConnection.Validate(response);
                                                            if( validatedResponse != null)
                                                              current.OnResponseValidated(validatedResponse);
                                                            else
                                                              current.OnResponseValidationFailed(response);
                                                        }});
                                                        thread.start();
                                                    }
  //!
  //! Stop fetching data from the server.
  //!
  //! \sa Start
  //!
  @Keep        public void                     Cancel      ()
                                                     {
                                                       // Does nothing before Start. After Start it only
                                                       // sets the interrupt flag, which SendRequest checks
                                                       // before each attempt.
                                                       if(thread == null)
                                                         return;
                                                       thread.interrupt();
                                                     }
  //!
  //! Set listener for request
  //!
  //! \sa Listener
  //!
  @Keep        public void                     SetListener ( @Nullable Listener listener_)
                                                     {
                                                       listener = listener_;
                                                     }
  //!
  //! Set the number of times the request must be retried
  //!
  //! \param number Number of times to retry after a timeout: when == 0 will fail on first timeout, when < 0 will retry without limit, when > 0 will retry x times
  //!
  @Keep        public void                     SetRetryCount ( int number ) { retryCount = number; }


  //!
  //! Constructor
  //!
  //! \param data Data to post to a server.
  //!
  //! \param connection_ Connection used to send the request.
  //!
  //! \sa SetListener
  //!
  @Keep public                            Request     (@NonNull  Data data, @NonNull Connection connection_)
                                                    {
                                                      // The body is built once here, so later changes to
                                                      // data or to the shared defaults do not affect this
                                                      // request.
                                                      requestString = data.Build();
                                                      asConnection  = connection_;
                                                    }

  /**
   * Tries the connection's addresses in order, starting at index. A non-timeout failure moves to
   * the next address and fails when the addresses run out. A timeout moves on too, but wraps to
   * the first address and counts against retryCount.
   */
  @CheckResult @NonNull private Pair<String, String>        SendRequest() throws IOException
                        {
                          HttpURLConnection connection = asConnection.BuildUrlConnection(requestString, index);
                          while(!Thread.interrupted()) {
                            if(connection == null)
                              throw new IOException("No addresses provided");

                            boolean timedOut = false;

                            try {
                              // A 504 is treated as a timeout, so it uses the retry budget instead
                              // of counting as a plain failure.
                              if (connection.getResponseCode() == 504)
                                throw new SocketTimeoutException("504 Gateway timeout");

                              String body = Utils.InputStreamToString( connection.getInputStream());
                              String hash = connection.getHeaderField("Content-Hash");
                              // A missing Content-Hash header becomes "", so the pair never holds
                              // null.
                              if(hash == null)
                                hash = "";
                              return Pair.create(body, hash);

                            } catch (SocketTimeoutException e) {
                              // With retryCount == 0 the timeout is thrown to the caller. A
                              // negative count never decreases, so it retries without limit until
                              // interrupted.
                              if(retryCount == 0)
                                throw e;
                              if(retryCount > 0)
                                --retryCount;
                              timedOut = true;
                            }
                            catch (IOException e) { }

                            ++index;

                            connection = asConnection.BuildUrlConnection(requestString, index);
                            if(connection == null) {
                              // after a timeout start over from the first address
                              if(!timedOut)
                                throw new IOException("No more addresses");
                              // Wrapping only after a timeout means a list of failing addresses
                              // ends the request. A list of timing-out addresses keeps cycling
                              // under a negative retryCount.
                              index = 0;
                              connection = asConnection.BuildUrlConnection(requestString, index);
                            }
                          }

                          throw new InterruptedIOException("Canceled");
                        }

  private final @NonNull  String             requestString;
  /**
   * Index and remaining retries are kept in fields, so a second send on the same Request continues
   * from where the last one stopped.
   */
  private int index  = 0;
  private int retryCount = -1;

  private final @NonNull  Connection             asConnection  ;
  private       @Nullable Listener             listener      = null;
  private       @Nullable Thread thread        = null;
}

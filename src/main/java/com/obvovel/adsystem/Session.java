package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

//!
//! Communicates with a webserver by means of Request objects.
//!
@Keep public class Session
extends Request.Listener
{
  @Keep public static class Listener
  {

    //!
    //! Response arrived and validated
    //!
    //! \param response Data arrived and validated.
    //!
    //! \param userData Arbitrary data passed to the request
    //
    protected void                           OnSessionUpdated            (@NonNull String response, @Nullable Object userData) {}
    //!
    //! Request failed or its response couldn't be validated
    //!
    //! \param error Cause of the failure.
    //!
    //! \param userData Arbitrary data passed to the request
    //
    protected void                           OnSessionFailed            (   @NonNull Error error, @Nullable Object userData) {}
    //!
    //! Session canceled
    //!
    //! \param userData Arbitrary data passed to the request
    //
    protected void                           OnSessionCanceled          ( @Nullable Object userData) {}
  }

  //!
  //! Constructor
  //!
  //! \param connection_ Connection used to establish session.
  //!
  //! \sa SetListener
  //!
  @Keep public   Session(@NonNull Connection connection_) {  connection  = connection_;    }
  //!
  //! Set listener for request
  //!
  //! \sa Listener
  //!
  @Keep public   void   SetListener                      ( @Nullable Listener listener_) {
                                                              // The callbacks read listener under the same lock,
                                                              // so a replacement takes effect for any callback
                                                              // that has not yet copied it.
                                                              synchronized (lock) {
                                                                listener = listener_;
                                                              }
                                                            }

  //!
  //! Set the number of times the request must be retried
  //!
  //! \param count Number of times to retry after a timeout: when == 0 will fail on first timeout, when < 0 will retry without limit, when > 0 will retry x times
  //!
  @Keep public    void SetRetryCount                     ( int count) { retryCount  = count; }
  //!
  //! Perform request.
  //!
  //! This function returns immediately and fetches response from a webserver asynchronously.
  //!
  //! \param data Data to post to a server.
  //!
  //! \sa Listener::OnSessionFailed
  //! \sa Listener::OnSessionUpdated
  //!
  @Keep public   void     Request                        ( @NonNull  Request.Data data) { Request(data, null); }
  //!
  //! Perform request.
  //!
  //! This function returns immediately and fetches response from a webserver asynchronously.
  //! A request still running is canceled without notifying the listener.
  //!
  //! \param data Data to post to a server.
  //!
  //! \param userData Arbitrary data handed back to the listener
  //!
  //! \sa Listener::OnSessionFailed
  //! \sa Listener::OnSessionUpdated
  //!
  @Keep public   void     Request                        ( @NonNull  Request.Data data, @Nullable Object userData)
                                                       {
                                                         // The earlier request's listener is detached before
                                                         // it is canceled. Its late callbacks then cannot
                                                         // clear the new request or the new userData.
                                                         synchronized (lock) {
                                                           if(request != null) {
                                                             request.SetListener( null);
                                                             request.Cancel();
                                                           }
                                                           this.userData = userData;
                                                           request = connection.Request(data);
                                                           // Each new request starts with the session's full
                                                           // retry count, because Request decreases its own
                                                           // copy.
                                                           request.SetRetryCount(retryCount);
                                                           request.SetListener( this);
                                                           request.Start();
                                                         }
                                                       }
  //!
  //! Cancel request.
  //
  @Keep public      void   Cancel                         ()
                                                        {
                                                          // The canceled request stays referenced until it
                                                          // reports OnRequestCanceled, which leads to
                                                          // OnSessionCanceled unless another Request call has
                                                          // replaced and detached it first.
                                                          synchronized (lock) {
                                                            if(request == null)
                                                              return;
                                                            request.Cancel();
                                                          }
                                                        }

  @Override public void                           OnRequestFailed            (   @NonNull Error error) {
                                                                          // Each callback takes the listener and userData and
                                                                          // clears the session state under the lock, then
                                                                          // notifies outside it. A listener may therefore
                                                                          // start a new Request from inside the callback.
                                                                          Listener l;
                                                                          Object uData;
                                                                          synchronized (lock) {
                                                                            l = listener;
                                                                            uData = userData;
                                                                            userData = null;
                                                                            request = null;
                                                                          }
                                                                          if(l != null)
                                                                            l.OnSessionFailed(error, uData);
                                                                        }
  @Override public  void                           OnRequestCanceled          () {
                                                                          Listener l;
                                                                          Object u;
                                                                          synchronized (lock) {
                                                                            l = listener;
                                                                            u = userData;
                                                                            userData = null;
                                                                            request = null;
                                                                          }
                                                                          if(l != null)
                                                                            l.OnSessionCanceled(u);
                                                                        }
  @Override public  void                           OnResponseValidationFailed              ( @NonNull Pair<String, String> response) {
                                                                          Listener l;
                                                                          Object uData;
                                                                          synchronized (lock) {
                                                                            l = listener;
                                                                            uData = userData;
                                                                            userData = null;
                                                                            request = null;
                                                                          }
                                                                          // Validation failure is reported through
                                                                          // OnSessionFailed, like a transport failure, so
                                                                          // listeners cannot tell the two apart except by the
                                                                          // message.
                                                                          Error error = new Error("Couldn't validate response");
                                                                          if(l != null)
                                                                            l.OnSessionFailed(error, uData);
                                                                        }
  @Override public  void                           OnResponseValidated             ( @NonNull String response) {
                                                                          Listener l;
                                                                          Object u;
                                                                          synchronized (lock) {
                                                                            l = listener;
                                                                            u = userData;
                                                                            userData = null;
                                                                            request = null;
                                                                          }
                                                                          if(l != null)
                                                                            l.OnSessionUpdated(response, u);
                                                                        }

  private final @NonNull Connection         connection;
  private final @NonNull Object             lock           = new Object();
  private        @Nullable Request  request        = null;
  private        @Nullable Listener listener       = null;
  private        @Nullable Object   userData       = null;
  private                  int      retryCount     = -1;
  };

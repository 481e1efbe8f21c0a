/*
 * Activates and deactivates a HandyTicketDE user by reading and writing the credentials held in a
 * shared HandyTicketDESettings object. activateUser checks that an MSISDN and a PIN are stored,
 * then sends an ActivateUserRequest asynchronously. A successful response stores the returned UID
 * and traffic network and saves them; an aborted request is reported as a credentials exception.
 * login only triggers activation while no UID is stored, and a non-empty UID is the sole test in
 * userIsAuthenticated.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import com.ixvatro.common.http.HttpListenerHelper;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.efa.ticketing.Authenticator;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.HandyTicketDE.requests.ActivateUserRequest;
import com.ixvatro.efa.ticketing.exceptions.IncorrectUserCredentialsException;

public class HandyTicketDEAuthenticator extends Authenticator
{
    /**
     * Shared state: the validators read it, and the request callbacks and deactivateUser write to
     * it and persist it.
     */
    HandyTicketDESettings settings = null;
    
    public HandyTicketDEAuthenticator(HandyTicketDESettings settings)
    {
        this.settings = settings;
    }
    
    @Override
    public void activateUser(final AuthenticatorCallback callback)
    {
        // Both values need only be non-empty; because setPin stores a hash, isValidPin tests for a
        // stored hash, not a raw PIN.
        if(isValidMsisdn() && isValidPin())
        {
            ActivateUserRequest activateRequest = new ActivateUserRequest(settings, new HttpListenerHelper()
            {
                @Override
                public void onAborted(HttpRequest request)
                {
                    super.onAborted(request);
                    
            		// The cast holds because this listener is only attached to the
            		// ActivateUserRequest built just above.
            		String errorText = ((ActivateUserRequest)request).getError();
                    
                    callback.onExceptionThrown(new IncorrectUserCredentialsException(errorText));
                }
                
                @Override
                public void onResponseReceived(HttpRequest request)
                {
                    super.onResponseReceived(request);
                    
                    ActivateUserRequest activateRequest = (ActivateUserRequest)request;
                    
                    String uid = activateRequest.getUid();
                    String kvpId = activateRequest.getKvpId();
                    
                    settings.setUid(uid);
                    // setUserSelectedTrafficNetwork ignores a kvpId outside the configured list,
                    // so an unknown id leaves the previous selection saved.
                    settings.setUserSelectedTrafficNetwork(kvpId);
                    settings.save();
                    
                    callback.onUserActivated();
                }
            });
            
            // The start notification comes before start(), so the callback sees it before either
            // listener method can run.
            callback.onAuthenticationProcessStarted();

            activateRequest.start();
        }
        else
        {
            // No request is sent here, and the exception carries no error text.
            callback.onExceptionThrown(new IncorrectUserCredentialsException());
        }
    }
    
    public void deactivateUser(AuthenticatorCallback callback)
    {
        // Clearing the UID makes userIsAuthenticated false. setPin("") stores an empty string
        // rather than a hash, so a later activateUser fails validation until new credentials are
        // set.
        settings.setUid("");
        settings.setPin("");
        settings.setMsisdn("");
        
        settings.save();
        
        // A null callback is allowed here, unlike in activateUser.
        if(callback != null)
        {
            callback.onUserDeactivated();
        }
    }

    protected boolean isValidMsisdn()
    {
        return (settings.getMsisdn().length() > 0);
    }
    
    protected boolean isValidPin()
    {
        return (settings.getPin().length() > 0);
    }
    
    protected boolean isValidUID()
    {
        return (settings.getUid().length() > 0);
    }
    
    @Override
    public void login(AuthenticatorCallback callback)
    {
        // With a UID already stored, nothing runs and the callback is never invoked.
        if(!isValidUID())
        {
            activateUser(callback);
        }
    }

    @Override
    public boolean userIsAuthenticated()
    {
        return isValidUID();
    }   
}

// Stand-in for Firebase's FirebaseInstanceId (not served by any registry; no push server is here):
// the token is made once, on first request, and kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String m_token;

    public static FirebaseInstanceId getInstance()
    {
        return INSTANCE;
    }

    public synchronized String getToken()
    {
        if (m_token == null)
        {
            // Unlike Firebase's getToken, which may return null before a token exists, this never
            // returns null.
            m_token = UUID.randomUUID().toString();
        }
        return m_token;
    }
}

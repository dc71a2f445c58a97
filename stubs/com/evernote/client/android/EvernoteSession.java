// Stand-in for the Evernote Android SDK's session: no account is ever linked.
package com.evernote.client.android;

import android.content.Context;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.evernote.thrift.transport.TTransportException;

import java.util.List;
import java.util.Locale;

/**
 * Always logged out with a null result; client calls fail at once through their callbacks, and
 * logOut only clears the stored session preferences.
 */
public class EvernoteSession {

    public enum EvernoteService {
        PRODUCTION
    }

    /**
     * Ignores its arguments and builds a new session on each call, where the SDK keeps one shared
     * instance.
     */
    public static EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret,
            EvernoteService service, boolean supportAppLinkedNotebooks, Locale locale) {
        return new EvernoteSession();
    }

    public boolean isLoggedIn() {
        return false;
    }

    public AuthenticationResult getAuthenticationResult() {
        return null;
    }

    /** Opens no sign-in: there is no Evernote service to reach. */
    public void authenticate(Context context) {
    }

    public void logOut(Context context) throws InvalidAuthenticationException {
        SessionPreferences.getPreferences(context).edit().clear().apply();
    }

    public ClientFactory getClientFactory() {
        return new ClientFactory();
    }

    public static class ClientFactory {
        public UserStoreClient createUserStoreClient() throws IllegalStateException, TTransportException {
            return new UserStoreClient();
        }

        public NoteStoreClient createNoteStoreClient() throws TTransportException {
            return new NoteStoreClient();
        }
    }

    /** Every call reports through the callback that no account is linked. */
    public static class UserStoreClient {
        public void getUser(OnClientCallback<User> callback) {
            callback.onException(new IllegalStateException("no Evernote account is linked"));
        }

        public void revokeLongSession(OnClientCallback<Void> callback) {
            callback.onException(new IllegalStateException("no Evernote account is linked"));
        }
    }

    /** Every call reports through the callback that no account is linked. */
    public static class NoteStoreClient {
        public void listNotebooks(OnClientCallback<List<Notebook>> callback) {
            callback.onException(new IllegalStateException("no Evernote account is linked"));
        }

        public void findNotesMetadata(NoteFilter filter, int offset, int maxNotes, NotesMetadataResultSpec spec,
                OnClientCallback<NotesMetadataList> callback) {
            callback.onException(new IllegalStateException("no Evernote account is linked"));
        }

        public void shareNote(String guid, OnClientCallback<String> callback) {
            callback.onException(new IllegalStateException("no Evernote account is linked"));
        }
    }
}

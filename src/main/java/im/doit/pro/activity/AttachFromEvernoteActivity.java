package im.doit.pro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;

import im.doit.pro.ui.component.DProgressDialog;
import im.doit.pro.ui.component.SelectEvernoteNotebookDialog;
import im.doit.pro.utils.AlertDialogUtils;
import im.doit.pro.utils.DEvernoteUtils;
import im.doit.pro.v4.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks an Evernote note, optionally from one notebook, and returns its guid, title and share
 * address to the task or project being edited.
 */
public class AttachFromEvernoteActivity extends DSwipeBackFragmentActivity {

    private static final int REQUEST_EVERNOTE_OAUTH = 14390;
    private static final int NOTES_PAGE_SIZE = 50;

    private ListView mListView;
    private TextView mTitleTV;
    private View mAuthWrap;
    private ArrayAdapter<String> mAdapter;
    private List<NoteMetadata> mNotes = new ArrayList<NoteMetadata>();
    private String mNotebookGuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_from_evernote);

        mTitleTV = (TextView) findViewById(R.id.topbar_title);
        mAuthWrap = findViewById(R.id.auth_wrap);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setEmptyView(findViewById(R.id.empty_wrap));
        mAdapter = new ArrayAdapter<String>(this, R.layout.layout_listview_evernote, R.id.evernote_title);
        mListView.setAdapter(mAdapter);
        initListener();

        if (DEvernoteUtils.isAuth()) {
            loadNotes();
        } else {
            mAuthWrap.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.link_to_your_evernote_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogUtils.showLinkEvernoteDialog(AttachFromEvernoteActivity.this);
            }
        });
        mTitleTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DEvernoteUtils.isAuth()) {
                    selectNotebook();
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                attachNote(mNotes.get(position));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EVERNOTE_OAUTH && resultCode == RESULT_OK) {
            mAuthWrap.setVisibility(View.GONE);
            loadNotes();
        }
    }

    private void loadNotes() {
        NoteFilter filter = new NoteFilter();
        filter.setOrder(NoteSortOrder.UPDATED.getValue());
        filter.setNotebookGuid(mNotebookGuid);
        NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
        spec.setIncludeTitle(true);
        DProgressDialog.show(this);
        try {
            DoitApp.evernote().getClientFactory().createNoteStoreClient().findNotesMetadata(filter, 0, NOTES_PAGE_SIZE, spec,
                    new OnClientCallback<NotesMetadataList>() {
                        @Override
                        public void onSuccess(NotesMetadataList data) {
                            DProgressDialog.closeDialog(AttachFromEvernoteActivity.this);
                            mNotes = data.getNotes();
                            mAdapter.clear();
                            for (NoteMetadata note : mNotes) {
                                mAdapter.add(note.getTitle());
                            }
                        }

                        @Override
                        public void onException(Exception e) {
                            onEvernoteError(e);
                        }
                    });
        } catch (Exception e) {
            onEvernoteError(e);
        }
    }

    private void selectNotebook() {
        try {
            DoitApp.evernote().getClientFactory().createNoteStoreClient().listNotebooks(new OnClientCallback<List<Notebook>>() {
                @Override
                public void onSuccess(List<Notebook> notebooks) {
                    SelectEvernoteNotebookDialog dialog = SelectEvernoteNotebookDialog.newInstance(mNotebookGuid, notebooks);
                    dialog.setOnNotebookFinishListner(new SelectEvernoteNotebookDialog.OnNotebookFinishListner() {
                        @Override
                        public void finish(String id, String name) {
                            mNotebookGuid = id;
                            mTitleTV.setText(name == null ? getString(R.string.all_notes) : name);
                            loadNotes();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "select_notebook");
                }

                @Override
                public void onException(Exception e) {
                    onEvernoteError(e);
                }
            });
        } catch (Exception e) {
            onEvernoteError(e);
        }
    }

    /**
     * Sharing the note gives the key of its public address, which the task or project keeps.
     */
    private void attachNote(final NoteMetadata note) {
        DProgressDialog.show(this);
        try {
            DoitApp.evernote().getClientFactory().createNoteStoreClient().shareNote(note.getGuid(), new OnClientCallback<String>() {
                @Override
                public void onSuccess(String shareKey) {
                    DProgressDialog.closeDialog(AttachFromEvernoteActivity.this);
                    String url = DoitApp.evernote().getAuthenticationResult().getWebApiUrlPrefix()
                            + "sh/" + note.getGuid() + "/" + shareKey;
                    Intent data = new Intent();
                    data.putExtra("evernote_note_guid", note.getGuid());
                    data.putExtra("evernote_note_title", note.getTitle());
                    data.putExtra("evernote_note_share_url", url);
                    setResult(RESULT_OK, data);
                    finish();
                }

                @Override
                public void onException(Exception e) {
                    onEvernoteError(e);
                }
            });
        } catch (Exception e) {
            onEvernoteError(e);
        }
    }

    private void onEvernoteError(Exception e) {
        DProgressDialog.closeDialog(this);
        DEvernoteUtils.showErrorMessage(this, e, R.string.add_note_failed);
    }
}

/*
 * An Android screen that lists the user dictionary's learned words and abbreviations in two tabs,
 * and lets the user add an entry, view and forget one entry, or forget every entry in the current
 * tab. Every reload goes through refresh(), which starts a RefreshTask: it shows a progress
 * dialog, dumps the user dictionary on a background thread, then builds both list adapters,
 * scrolls each list to a target entry, swaps in placeholders for empty lists and publishes the
 * engine into mEngine. Edits call the engine directly and then call refresh() with the edited text
 * as the target, so the list reopens near that entry. Across a configuration change, a State
 * object carries the engine, the running task, both adapters and both scroll positions into the
 * new instance. onPause saves the dictionary in the background.
 */
package com.belvonor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.belvonor.engine.Engine;
import com.belvonor.engine.Engine.AbbrevDump;
import com.belvonor.engine.Engine.WordDump;
import com.belvonor.engine.BelvonorException;
import com.belvonor.engine.Result;

import java.util.List;
import java.util.Vector;

public class DictEditor extends ActionBarActivity {
    
    /**
     * Set only by RefreshTask.onPostExecute or restored from State, so it stays null until the
     * first dump has finished.
     */
    Engine mEngine;
    TabHost mTabHost;
    ListView mWordList, mAbbrevList;
    TabHost.TabSpec mWordTabSpec, mAbbrevTabSpec;
    
    /**
     * Snapshot handed from the old instance to the new one across a configuration change, so a
     * rotation reuses the loaded lists and any running task instead of dumping the dictionary
     * again.
     */
    static private class State {
        Engine engine;
        RefreshTask refreshTask;
        int currentTab;
        ListAdapter wordAdapter, abbrevAdapter;
        Parcelable wordListState, abbrevListState;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        State state = new State();
        state.engine = mEngine;
        state.refreshTask = mRefreshTask;
        state.currentTab = mTabHost.getCurrentTab();
        state.wordAdapter = mWordList.getAdapter();
        state.abbrevAdapter = mAbbrevList.getAdapter();
        // The ListView's saved state carries its scroll position; onCreate restores it only after
        // setting the adapter, so it applies to a populated list.
        state.wordListState = mWordList.onSaveInstanceState();
        state.abbrevListState = mAbbrevList.onSaveInstanceState();
        return state;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Stats.inc(Stats.Count.count_dict_editor);
	    // The TabHost is inflated by hand rather than hosted by a TabActivity, so setup() has to
	    // run before any addTab call.
	    mTabHost = (TabHost)getLayoutInflater().inflate(R.layout.dict_editor, null);
	    mTabHost.setup();
	    setContentView(mTabHost);
	    TabWidget tabWidget = mTabHost.getTabWidget();

	    // display tabs vertically in landscape mode:
	    int orientation = getResources().getConfiguration().orientation;
	    tabWidget.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
	        ? LinearLayout.VERTICAL
	        : LinearLayout.HORIZONTAL);
	    
	    mWordList = (ListView)mTabHost.findViewById(R.id.wordList);
	    // One listener serves both tap and long press; it reads the WordDump at the tapped
	    // position and passes its text to the view dialog through the args bundle.
	    ClickListener wordListener = new ClickListener() {
            @Override
            public void onClick(AdapterView<?> adapter, int position) {
                Bundle args = new Bundle();
                WordDump dump = (WordDump)adapter.getItemAtPosition(position);
                args.putString("word", dump.wordStr);
                showDialog(DLG_SHOW_WORD, args);
            }
	    };
	    mWordList.setOnItemClickListener(wordListener);
	    mWordList.setOnItemLongClickListener(wordListener);
        mAbbrevList = (ListView)mTabHost.findViewById(R.id.abbrevList);
        ClickListener abbrevListener = new ClickListener() {
            @Override
            public void onClick(AdapterView<?> adapter, int position) {
                Bundle args = new Bundle();
                AbbrevDump dump = (AbbrevDump)adapter.getItemAtPosition(position);
                args.putString("abbrev", dump.abbrevStr);
                args.putString("expansion", dump.wordStr);
                showDialog(DLG_SHOW_ABBREV, args);
            }
	    };
	    mAbbrevList.setOnItemClickListener(abbrevListener);
	    mAbbrevList.setOnItemLongClickListener(abbrevListener);

	    // The tags "words" and "abbrevs" are what onOptionsItemSelected and the add dialog use to
	    // tell and select tabs.
	    mWordTabSpec = mTabHost.newTabSpec("words")
	        .setIndicator(makeTabLabel(tabWidget, getString(R.string.tab_words)))
	        .setContent(R.id.wordList);
	    mTabHost.addTab(mWordTabSpec);
	    
        mAbbrevTabSpec = mTabHost.newTabSpec("abbrevs")
            .setIndicator(makeTabLabel(tabWidget, getString(R.string.tab_abbrevs)))
            .setContent(R.id.abbrevList);
        mTabHost.addTab(mAbbrevTabSpec);
        
        // Non-null only when this instance replaces one destroyed by a configuration change. In
        // that case the saved adapters are reused and no reload runs; a task still in flight is
        // pointed at this instance so its callbacks reach the new views.
        State state = (State)getLastCustomNonConfigurationInstance();
        if (state != null) {
            mEngine = state.engine;
            mRefreshTask = state.refreshTask;
            mTabHost.setCurrentTab(state.currentTab);
            mWordList.setAdapter(state.wordAdapter);
            mAbbrevList.setAdapter(state.abbrevAdapter);
            mWordList.onRestoreInstanceState(state.wordListState);
            mAbbrevList.onRestoreInstanceState(state.abbrevListState);
            if (mRefreshTask != null)
                mRefreshTask.setActivity(this);
        } else {
            // Fresh start: nothing to reuse, so dump the dictionary, keeping the position of the
            // first visible item (none yet, so the empty target).
            refresh();
        }
        // On a fresh start the adapters are still null here, so both tabs show the placeholder
        // until onPostExecute calls this again.
        checkPlaceholders();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dict_editor, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add:
			showDialog(DLG_ADD);
			return true;
		case R.id.menu_forget_all:
		    Frag.Alert.Listener forgetAllListener = null;
		    int message = -1;
		    // The current tab's tag picks both the confirmation text and the listener that does
		    // the deleting.
		    String tag = mTabHost.getCurrentTabTag();
		    if (tag.equals("words")) {
		        forgetAllListener = new ForgetAllWords();
		        message = R.string.confirm_forget_all_words;
		    } else if (tag.equals("abbrevs")) {
		        forgetAllListener = new ForgetAllAbbrevs();
		        message = R.string.confirm_forget_all_abbrevs;
		    }
		    Frag.Alert confirm = new Frag.ConfirmedAlert()
	            .setTitle(R.string.forget_all)
	            .setMessage(message)
	            .setPositive(R.string.confirm_reset_button, forgetAllListener)
	            .setNegative(R.string.cancel, null);
		    confirm.show(getSupportFragmentManager());
		    return true;
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Stats.inc(Stats.Count.count_dict_editor);
	    // activity instance gets re-used
	    refresh();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Saving on every pause keeps edits made here even if the process is later killed in the
	    // background.
	    Belvonor.saveDictInBackground(this, null);
	}

    /**
     * A null target means: keep the item now first visible in that list, or use the empty string
     * when the list is empty, which sorts before every entry, so scrollTo lands on index 0. If a
     * task is already running, the call is dropped with its targets.
     */
    private void refresh(String wordTarget, String abbrevTarget) {
        if (mRefreshTask != null
                && mRefreshTask.getStatus() == AsyncTask.Status.RUNNING)
            // already running
            return;
        if (wordTarget == null) {
            if (mWordList.getCount() == 0) {
                wordTarget = "";
            } else {
                int index = mWordList.getFirstVisiblePosition();
                wordTarget = mWordList.getItemAtPosition(index).toString();
            }
        }
        if (abbrevTarget == null) {
            if (mAbbrevList.getCount() == 0) {
                abbrevTarget = "";
            } else {
                int index = mAbbrevList.getFirstVisiblePosition();
                abbrevTarget = mAbbrevList.getItemAtPosition(index).toString();
            }
        }
        mRefreshTask = new RefreshTask(this, wordTarget, abbrevTarget);
        mRefreshTask.execute();
    }
	
    private void refresh() {
        refresh(null, null);
    }
    
    /**
     * Chooses each tab's content from its adapter. A null adapter, before the first dump, or an
     * empty one both give the shared placeholder view.
     */
    private void checkPlaceholders() {
	    // Show the placeholder if the list is missing or empty,
	    // by hiding the current view and swapping the tab content.
        mTabHost.getCurrentView().setVisibility(View.GONE);
	    ListAdapter wordAdapter = mWordList.getAdapter();
	    ListAdapter abbrevAdapter = mAbbrevList.getAdapter();
        mWordTabSpec.setContent(wordAdapter == null || wordAdapter.getCount() == 0
            ? R.id.placeholder
            : R.id.wordList);
        mAbbrevTabSpec.setContent(abbrevAdapter == null || abbrevAdapter.getCount() == 0
            ? R.id.placeholder
            : R.id.abbrevList);
	    // Now force the tabs to pick up the new content.
        if (mTabHost.getCurrentTab() == 0) {
            mTabHost.setCurrentTab(1);
            mTabHost.setCurrentTab(0);
        } else {
            mTabHost.setCurrentTab(0);
            mTabHost.setCurrentTab(1);
        }
    }
    
	/**
	 * Inflated with the TabWidget as parent so the label gets the widget's layout params, but not
	 * attached; addTab does the attaching.
	 */
	private View makeTabLabel(TabWidget tabWidget, String label) {
        View tabLabel = getLayoutInflater().inflate(R.layout.tab_top_or_left, tabWidget, false);
        TextView tvLabel = (TextView)tabLabel.findViewById(R.id.tabLabel);
        tvLabel.setText(label);
        return tabLabel;
	}

	/**
	 * Ids for the managed dialog API: showDialog builds a dialog once through onCreateDialog, and
	 * onPrepareDialog runs before every showing.
	 */
	private static final int DLG_PROGRESS = 100;
	private static final int DLG_ADD = 10;
	private static final int DLG_SHOW_WORD = 20, DLG_SHOW_ABBREV = 21;
	private static final int DLG_FATAL = 999;
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
	    switch (id) {
	    // Cancelling the loading dialog, for example with Back, cancels the task and closes the
	    // screen, since there is no list to show yet. cancel(false) lets the background dump run
	    // to its end, but onPostExecute is then skipped.
	    case DLG_PROGRESS: {
	        ProgressDialog dlg = new ProgressDialog(this);
	        dlg.setMessage(getString(R.string.banner_loading));
	        dlg.setIndeterminate(true);
	        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mRefreshTask != null) {
                        mRefreshTask.cancel(false);
                        DictEditor.this.finish();
                    }
                }
	        });
	        return dlg;
	    }
	    case DLG_ADD:
	        return createAddDialog(id, args);
	    case DLG_SHOW_WORD:
	    case DLG_SHOW_ABBREV:
	        return createShowDialog(id, args);
	    // Created with an empty message; the real text comes from the "msg" argument in
	    // onPrepareDialog. Both OK and cancel close the screen.
	    case DLG_FATAL: {
	        AlertDialog.Builder dlgBuilder = Belvonor.newAlertBuilder(this);
	        dlgBuilder.setMessage("");
	        dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DictEditor.this.finish();
                }
	        });
	        Dialog dlg = dlgBuilder.create();
	        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DictEditor.this.finish();
                }
	        });
	        return dlg;
	    }
	    }
	    return null;
	}
	
	/**
	 * Reuses the abbreviation layout with OK/Cancel buttons, relabelled so the abbreviation is
	 * optional. The Add button starts disabled and is enabled only while the trimmed word is
	 * non-empty.
	 */
	private Dialog createAddDialog(final int id, Bundle args) {
	    Dialog dlg = Belvonor.createDialog(this, R.layout.show_abbrev, R.layout.dialog_buttons_ok_cancel);
	    dlg.getWindow().setSoftInputMode(
	        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        final EditText tvAbbrev = (EditText)dlg.findViewById(R.id.tvAbbrev);
        final EditText tvWord = (EditText)dlg.findViewById(R.id.tvWord);
        final Button btnAdd = (Button)dlg.findViewById(R.id.btnOK);
        Button btnCancel = (Button)dlg.findViewById(R.id.btnCancel);
        TextView abbrevLabel = (TextView)dlg.findViewById(R.id.tvAbbrevLabel);
        abbrevLabel.setText(R.string.abbreviation_optional);
        btnAdd.setEnabled(false);
        btnAdd.setText(R.string.add);
        tvWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String word = tvWord.getText().toString().trim();
                btnAdd.setEnabled(word.length() > 0);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // Runs on every edit of the abbreviation field and strips whitespace from the inserted
        // text, so pasting "b r" inserts "br".
        tvAbbrev.setFilters(new InputFilter[] {
            new InputFilter() {    
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // no whitespace allowed in abbreviations
                    SpannableStringBuilder result = new SpannableStringBuilder();
                    // chunkStart marks the start of the current run of non-whitespace. Each run is
                    // copied when a whitespace character ends it, and the final run is copied
                    // after the loop.
                    int chunkStart = start;
                    for (int i = start; i < end; i++) {
                        if (Character.isWhitespace(source.charAt(i))) {
                            result.append(source.subSequence(chunkStart, i));
                            chunkStart = i + 1;
                        }
                    }
                    result.append(source.subSequence(chunkStart, end));
                    return result;
                }
        }});
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the fields are read; its views keep their text
                // until onPrepareDialog clears them for the next showing.
                DictEditor.this.dismissDialog(id);
                String abbrev = tvAbbrev.getText().toString().trim();
                String word = tvWord.getText().toString().trim();
                try {
                    // With an abbreviation, the word/abbreviation pair is stored and the
                    // abbreviations tab reloads at that abbreviation. Without one, the word is
                    // stored only if it is not already a main word, and the words tab reloads at
                    // the new word.
                    if (abbrev.length() > 0) {
                        mEngine.useWord(word, abbrev);
                        mTabHost.setCurrentTabByTag("abbrevs");
                        refresh(null, abbrev);
                    } else {
                        // bit 1: word is already known
                        if ((mEngine.queryWord(word) & Result.MAIN_WORDS) != 0) {
                            new App.Toast(R.string.already_in_dict, word).setDuration(Toast.LENGTH_LONG).show();
                        } else {
                            mEngine.useWord(word);
                            mTabHost.setCurrentTabByTag("words");
                            refresh(word, null);
                        }
                    }
                } catch (BelvonorException e) {
                    App.cantHappen(e);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DictEditor.this.dismissDialog(id);
            }
        });
        return dlg;
	}
	
    /**
     * Builds the view-only dialog for either a word or an abbreviation pair. Forget reads the
     * shown text back from the fields, filled in by onPrepareDialog, deletes it, and reloads
     * targeted at the deleted text, so the list lands on the next entry at or after it. Any other
     * id yields null.
     */
    private Dialog createShowDialog(final int id, Bundle args) {
        Dialog dlg = null;
        switch (id) {
        case DLG_SHOW_WORD:
            dlg = Belvonor.createDialog(this, R.layout.show_word, R.layout.dialog_buttons_show);
            final EditText tvWord = (EditText)dlg.findViewById(R.id.tvWord);
            Button btnForget = (Button)dlg.findViewById(R.id.btnForget);
            btnForget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read before dismissing, while the field still holds the shown entry.
                    String word = tvWord.getText().toString();
                    DictEditor.this.dismissDialog(id);
                    try {
                        mEngine.delWord(word);
                    } catch (BelvonorException e) {
                        // GUI will only display existing words
                        // so failure here should never happen
                        App.cantHappen(e);
                    }
                    refresh(word, null);
                }
            });
            break;
        case DLG_SHOW_ABBREV:
            dlg = Belvonor.createDialog(this, R.layout.show_abbrev, R.layout.dialog_buttons_show);
            final EditText tvAbbrev2 = (EditText)dlg.findViewById(R.id.tvAbbrev);
            final EditText tvWord2 = (EditText)dlg.findViewById(R.id.tvWord);
            Button btnForget2 = (Button)dlg.findViewById(R.id.btnForget);
            btnForget2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String abbrev = tvAbbrev2.getText().toString();
                    String word = tvWord2.getText().toString();
                    DictEditor.this.dismissDialog(id);
                    try {
                        mEngine.delAbbrev(abbrev, word);
                    } catch (BelvonorException e) {
                        // GUI will only display existing abbreviations
                        // so failure here should never happen
                        App.cantHappen(e);
                    }
                    // Only the abbreviations list is targeted; the words list keeps its first
                    // visible item.
                    refresh(null, abbrev);
                }
            });
            break;
        }
        if (dlg != null) {
            Button btnClose = (Button)dlg.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DictEditor.this.dismissDialog(id);
                }
            });
        }
        return dlg;
    }
    
    /**
     * Runs before every showing of a reused dialog: the add dialog is cleared and focused on the
     * word, and the view dialogs are refilled from the args bundle passed to showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg, Bundle args) {
        switch (id) {
        case DLG_ADD:
            EditText tvAbbrev0 = (EditText)dlg.findViewById(R.id.tvAbbrev);
            EditText tvWord0 = (EditText)dlg.findViewById(R.id.tvWord);
            tvAbbrev0.setText("");
            tvWord0.setText("");
            tvWord0.requestFocus();
            break;
        case DLG_SHOW_WORD:
            EditText tvWord = (EditText)dlg.findViewById(R.id.tvWord);
            disableEditText(tvWord);
            // Keys match those put by the list click listeners in onCreate: "word", or "abbrev"
            // and "expansion".
            tvWord.setText(args.getString("word"));
            break;
        case DLG_SHOW_ABBREV:
            EditText tvAbbrev1 = (EditText)dlg.findViewById(R.id.tvAbbrev);
            EditText tvWord1 = (EditText)dlg.findViewById(R.id.tvWord);
            disableEditText(tvAbbrev1);
            disableEditText(tvWord1);
            tvAbbrev1.setText(args.getString("abbrev"));
            tvWord1.setText(args.getString("expansion"));
            break;
        case DLG_FATAL:
            // With no "msg" argument, the dialog keeps whatever message it already has.
            String msg = args.getString("msg");
            if (msg != null)
                ((AlertDialog)dlg).setMessage(msg);
            break;
        }
    }
    
    /** Set an EditText in the dialog to non-editable mode.
     */
    public static void disableEditText(EditText tv) {
        // Without focus the field shows no caret or keyboard and cannot be edited by the user,
        // while setText still fills it.
        tv.setFocusable(false);
    }
	
	/**
	 * The most recent task. It is kept after it finishes, so refresh() checks its status rather
	 * than null to decide whether a load is in progress.
	 */
	RefreshTask mRefreshTask;
	/**
	 * Static, so it holds no hidden reference to an activity; the activity it reports to is
	 * replaced through setActivity after a configuration change.
	 */
	private static class RefreshTask extends AsyncTask<Void,Void,Exception> {
	    DictEditor mActivity;
	    Engine mEngine;
	    String mWordTarget, mAbbrevTarget;
	    /**
	     * Filled on the background thread by the dictionary dump, then handed to the adapters on
	     * the UI thread in onPostExecute.
	     */
	    Vector<WordDump> wordVec = new Vector<WordDump>();
	    Vector<AbbrevDump> abbrevVec = new Vector<AbbrevDump>();

	    public RefreshTask(DictEditor activity, String wordTarget, String abbrevTarget) {
	        mActivity = activity;
	        mWordTarget = wordTarget;
	        mAbbrevTarget = abbrevTarget;
	    }
	    
	    public void setActivity(DictEditor activity) {
	        mActivity = activity;
	    }
	    
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts, so the loading dialog is up
            // before any dump begins.
            mActivity.showDialog(DLG_PROGRESS);
        }
        
	    @Override
	    protected Exception doInBackground(Void... none) {
	        try {
	            mEngine = EngineWrapper.getEngine();
	            mEngine.dumpUserDict(wordVec, abbrevVec);
	        } catch (BelvonorException e) {
	            return e;
	        }
            return null;
	    }
	    
        @Override
        protected void onPostExecute(Exception e) {
            mActivity.dismissDialog(DLG_PROGRESS);
            if (e != null) {
                // Special case: language not set -- go to settings
                if ((e instanceof EngineWrapper.EngineException)
                    && ((EngineWrapper.EngineException)e).getMsgID() == R.string.banner_select_lang) {
                    // The user is sent to the language setting and this screen is closed, since it
                    // has nothing to list without a language.
                    BelvonorSettings.launch(mActivity, "language");
                    mActivity.finish();
                } else {
                    // fatal unexpected error -- cancel activity
                    Bundle args = new Bundle();
                    // toString() gives the exception's class name together with its message for
                    // the fatal dialog.
                    args.putString("msg", e.toString());
                    mActivity.showDialog(DLG_FATAL, args);
                }
                return;
            }
            // Built on the application context, so adapters kept in State across a rotation refer
            // to no destroyed activity.
            ArrayAdapter<WordDump> wordAdapter = new ArrayAdapter<WordDump>(
                mActivity.getApplicationContext(), R.layout.list_item_1, android.R.id.text1, wordVec);
            mActivity.mWordList.setAdapter(wordAdapter);
            scrollTo(mActivity.mWordList, mWordTarget);
            
            // custom adapter to handle dual TextViews
            DualTextAdapter<AbbrevDump> abbrevAdapter = new DualTextAdapter<AbbrevDump>(
                mActivity.getApplicationContext(), R.layout.list_item_2, android.R.id.text1, android.R.id.text2, abbrevVec) {
                @Override
                protected CharSequence getText1(AbbrevDump dump) {
                    return dump.abbrevStr;
                }
                @Override
                protected CharSequence getText2(AbbrevDump dump) {
                    return dump.wordStr;
                }
            };
            mActivity.mAbbrevList.setAdapter(abbrevAdapter);
            scrollTo(mActivity.mAbbrevList, mAbbrevTarget);
            
            mActivity.checkPlaceholders();
            // Published last, after both lists show the dump the engine produced.
            mActivity.mEngine = mEngine;
        }
        
        /**
         * Linear scan for the first item whose text is greater than or equal to the target, using
         * String.compareTo. For example, with items "bar" and "foo", target "cat" selects index 1,
         * and "zoo" runs past the end to 2, which is clamped to the last index, 1.
         */
        private static void scrollTo(ListView list, String target) {
            ListAdapter adapter = list.getAdapter();
            // The adapter was set just before each call, so only emptiness needs checking; an
            // empty list has nothing to select.
            if (adapter.isEmpty())
                return;
            int i;
            for (i = 0; i < adapter.getCount(); i++) {
                if (target.compareTo(adapter.getItem(i).toString()) <= 0)
                    break;
            }
            i = Math.min(i, adapter.getCount() - 1);
            list.setSelection(i);
        }
	}
	
	/**
	 * Passes 0 as the resource to ArrayAdapter because getView is overridden and inflates its own
	 * layout. Subclasses supply the two texts shown for each item.
	 */
	private abstract static class DualTextAdapter<T> extends ArrayAdapter<T> {
	    protected int layout, textViewId1, textViewId2;
	    
	    public DualTextAdapter(Context context, int layout, int textViewId1, int textViewId2, List<T> objects) {
            super(context, 0, objects);
            this.layout = layout;
            this.textViewId1 = textViewId1;
            this.textViewId2 = textViewId2;
        }
	    
        @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the list offers no recycled view; a recycled row just gets
            // its two texts replaced.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layout, parent, false);
            }
            T item = getItem(position);
            TextView tv1 = (TextView)convertView.findViewById(textViewId1);
            TextView tv2 = (TextView)convertView.findViewById(textViewId2);
            tv1.setText(getText1(item));
            tv2.setText(getText2(item));
            return convertView;
	    }

        protected abstract CharSequence getText1(T item);

        protected abstract CharSequence getText2(T item);
	}
	
	/**
	 * Deletes every word in the adapter, that is, the entries of the last dump, not a fresh query.
	 * The loop holds the engine's monitor so it does not interleave with other code that locks the
	 * same engine. The refresh that follows reloads the now-emptied list.
	 */
	private static class ForgetAllWords implements Frag.Alert.Listener {
	    @Override
	    public void run(FragmentActivity activity) {
	        DictEditor self = (DictEditor)activity;
	        ListAdapter adapter = self.mWordList.getAdapter();
	        // Is there a smarter way to do this?
	        synchronized (self.mEngine) {
    	        try {
    	            for (int i = 0; i < adapter.getCount(); i++) {
    	                WordDump dump = (WordDump)adapter.getItem(i);
    	                self.mEngine.delWord(dump.wordStr);
    	            }
    	        } catch (BelvonorException e) {
    	            // failure should only happen if word doesn't exist
    	            // but it does exist, we just dumped it
    	            App.cantHappen(e);
    	        }
    	    }
    	    self.refresh();
        }
	}
	
    /**
     * Same as ForgetAllWords, but removes each abbreviation/word pair from the last dump of the
     * abbreviations list.
     */
    private static class ForgetAllAbbrevs implements Frag.Alert.Listener {
        @Override
        public void run(FragmentActivity activity) {
            DictEditor self = (DictEditor)activity;
            ListAdapter adapter = self.mAbbrevList.getAdapter();
            // Is there a smarter way to do this?            
            synchronized (self.mEngine) {
                try {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        AbbrevDump dump = (AbbrevDump)adapter.getItem(i);
                        self.mEngine.delAbbrev(dump.abbrevStr, dump.wordStr);
                    }
                } catch (BelvonorException e) {
                    // failure should only happen if word doesn't exist
                    // but it does exist, we just dumped it
                    App.cantHappen(e);
                }
            }
            self.refresh();
        }
    }
    
    /**
     * Routes both tap and long press to one onClick. The long press returns true so the event
     * counts as consumed and no separate click follows.
     */
    private abstract static class ClickListener
                implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        public abstract void onClick(AdapterView<?> adapter, int position);

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            onClick(adapter, position);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
            onClick(adapter, position);
            return true;
        }
    }
}

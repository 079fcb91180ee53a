/*
 * Lets the user enter a code, downloads an XML catalogue of vocabularies over authenticated HTTP,
 * filters it by that code and the language preference, and installs the chosen file into the
 * engine's user dictionary. A serializable State holds the stage, code, fetched list and error
 * message. Background tasks update it and then call stateChanged, which redraws the header, radio
 * list and install button for that stage. Before the first install the current user dictionary is
 * saved to a per-language backup file, and that file's modification time doubles as its existence
 * test. The nested Menu screen restores or deletes the backup and hands over to the download
 * screen when there is none.
 */
package com.belvonor.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.preference.Preference;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class VocabDownload extends ActionBarActivity {

	/**
	 * BEGIN asks for a code, SELECT_VOCAB shows the fetched list, and ERROR shows the message
	 * resource in state.errorMsg.
	 */
	enum Stage { BEGIN, SELECT_VOCAB, ERROR }

	private static class Vocab implements Serializable {
		String file, text;
		public Vocab(String file, String text) { this.file = file; this.text = text; }
	}

	/**
	 * Stored under the key "state" in onSaveInstanceState and read back in onCreate, so the stage
	 * and the fetched list survive recreation without a new download.
	 */
	private static class State implements Serializable {
		Stage stage = Stage.BEGIN;
		String code;
		List<Vocab> vocabList;
		int errorMsg; // resource ID
	}

	private State state;
	/**
	 * Maps radio button IDs back to their Vocab entries; it is not saved and is rebuilt each time
	 * SELECT_VOCAB is drawn.
	 */
	private SparseArray<Vocab> idVocabMap = new SparseArray<Vocab>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			state = (State)savedInstanceState.getSerializable("state");
		else
			state = new State();

		setContentView(R.layout.vocab_download);

		final Button btnOK = (Button)findViewById(R.id.btnOK);
		final EditText codeText = (EditText)findViewById(R.id.vocab_code);
		// Any editor action, including Enter, takes the same path as tapping OK; returning true
		// consumes it.
		codeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				btnOK.performClick();
				return true;
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(btnOK.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// The code must be in state before the task starts, because DownloadListTask reads
				// it from the activity's state when parsing.
				state.code = codeText.getText().toString();
				new Frag.Async(new DownloadListTask()).setMessage(R.string.server_wait).show(getSupportFragmentManager());
			}
		});

		// Drawing at the end of onCreate shows whatever stage was restored from the saved bundle.
		stateChanged();
	}

	private void stateChanged() {
		final TextView header = (TextView)findViewById(R.id.vocab_header);
		final RadioGroup list = (RadioGroup)findViewById(R.id.vocab_list);
		final Button btnInstall = (Button)findViewById(R.id.btnInstall);

		Log.d("belvonor.android", "VocabDownload state=" + state.stage);
		switch (state.stage) {
			case BEGIN:
				header.setText(R.string.enter_code);
				header.setGravity(Gravity.CENTER);
				list.setVisibility(View.GONE);
				btnInstall.setVisibility(View.GONE);
				break;
			case SELECT_VOCAB:
				// The second sentence depends on whether a backup file already exists.
				header.setText(App.concatSentences(getString(R.string.select_vocab),
						backupExists() ? getString(R.string.confirm_abandon_demo) : getString(R.string.backup_reassurance)));
				header.setGravity(Gravity.LEFT);
				// Clearing the check, the views and the map first keeps repeated redraws from
				// duplicating buttons or leaving stale IDs.
				list.clearCheck();
				list.removeAllViews();
				idVocabMap.clear();
				for (Vocab v : state.vocabList) {
					RadioButton button = new RadioButton(this);
					// We don't have unique IDs
					button.setId(v.hashCode() & 0x0FFFFFFF);
					button.setText(v.text);
					list.addView(button);
					idVocabMap.put(button.getId(), v);
				}
				list.setVisibility(View.VISIBLE);
				btnInstall.setVisibility(View.VISIBLE);
				btnInstall.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						int id = list.getCheckedRadioButtonId();
						// -1 means no button is checked, and the tap is ignored.
						if (id != -1) {
							final Vocab vocab = idVocabMap.get(id);
							final FragmentManager fm = getSupportFragmentManager();
							Frag.Alert.Listener listener = new Frag.Alert.Listener() {
								@Override public void run(FragmentActivity activity) {
									new Frag.Async(new InstallTask(getString(R.string.url_vocab), vocab.file))
										.setMessage(R.string.downloading).show(fm);
								}
							};

							// With a backup present the user confirms first; otherwise the install
							// starts at once, and InstallTask creates the backup itself.
							if (backupExists())
								new Frag.ConfirmedAlert().setMessage(R.string.confirm_abandon_demo)
									.setTitle(R.string.download_vocab)
									.setPositive(R.string.ok, listener)
									.setNegative(R.string.cancel, null)
									.show(fm);
							else
								listener.run(VocabDownload.this);
						}
					}
				});
				break;
			case ERROR:
				header.setText(getString(state.errorMsg));
				header.setGravity(Gravity.LEFT);
				list.setVisibility(View.GONE);
				btnInstall.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		b.putSerializable("state", state);
	}

	/**
	 * The same username and password are offered for any host and port that asks for
	 * authentication.
	 */
	private static DefaultHttpClient authHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		client.getCredentialsProvider().setCredentials(
			new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
			new UsernamePasswordCredentials("USERNAME", "PASSWORD"));
		return client;
	}

	/*
	 * Installing vocab files
	 */

	private static class DownloadListTask extends Frag.Async.Task<Void, Void, InputStream> {
		/**
		 * The whole body is read into memory and rewrapped as bytes so that parsing can happen
		 * later in onPostExecute2; null stands for any failure, including a status other than 200.
		 */
		@Override protected InputStream doInBackground(Void... args) {
			try {
				DefaultHttpClient client = authHttpClient();
				String url = getActivity().getString(R.string.url_vocab) + "vocab.xml";
				HttpResponse response = client.execute(new HttpGet(url));
				if (response.getStatusLine().getStatusCode() != 200)
					throw new IOException(response.getStatusLine().toString());
				return new ByteArrayInputStream(EntityUtils.toString(response.getEntity()).getBytes());
			}
			catch (Exception e) {
				Log.e("belvonor.android", "Failed to download vocab list", e);
				return null;
			}
		}

		/**
		 * Outcomes map to stages as follows: a null download gives download_fail, no list element
		 * matching the code gives unlock_unknown_code, a matching list with no accepted vocab
		 * gives no_vocabs, and any parse exception gives cant_happen. Parsing runs here rather
		 * than in the background.
		 */
		@Override protected void onPostExecute2(InputStream content) {
			VocabDownload activity = (VocabDownload)frag.getActivity();
			State s = activity.state;
			if (content == null) {
				s.stage = Stage.ERROR;
				s.errorMsg = R.string.download_fail;
			}
			else {
				try {
					SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
					XMLReader reader = parser.getXMLReader();
					// XmlHandler reads localName, which only a namespace-aware parser fills on every platform
					reader.setFeature("http://xml.org/sax/features/namespaces", true);
					// Never resolve external entities
					reader.setEntityResolver(new EntityResolver() {
						@Override public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new ByteArrayInputStream(new byte[0]));
						}
					});
					// The language filter comes from the language preference, which defaults to an
					// empty string.
					XmlHandler handler = new XmlHandler(s.code, App.prefs.getString("language", ""));
					reader.setContentHandler(handler);
					reader.parse(new InputSource(content));
					s.vocabList = handler.getVocabs();
					if (s.vocabList == null) {
						s.stage = Stage.ERROR;
						s.errorMsg = R.string.unlock_unknown_code;
					}
					else if (s.vocabList.isEmpty()) {
						s.stage = Stage.ERROR;
						s.errorMsg = R.string.no_vocabs;
					}
					else
						s.stage = Stage.SELECT_VOCAB;
				}
				catch (Exception e) {
					e.printStackTrace();
					s.stage = Stage.ERROR;
					s.errorMsg = R.string.cant_happen;
				}
			}
			activity.stateChanged();
		}
	}

	/**
	 * Remembers the code attribute of the latest list element and keeps a vocab only if that code
	 * equals the filter code ignoring case and its lang matches the preference or the preference
	 * is the literal "empty". Each matching list element starts a fresh list, so getVocabs returns
	 * null when no code matched. For example, with filter "abc", list code "ABC" and a vocab with
	 * lang "de" under preference "de", that vocab is added.
	 */
	private static class XmlHandler extends DefaultHandler {
		String filterCode, filterLang, code;
		List<Vocab> vocabList;
		XmlHandler(String code, String lang) { this.filterCode = code; this.filterLang = lang; }
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals("list")) {
				code = attributes.getValue("code");
				if (filterCode.equalsIgnoreCase(code))
					vocabList = new ArrayList<Vocab>();
			}
			else if (localName.equals("vocab")) {
				String vid = attributes.getValue("file");
				String text = attributes.getValue("text");
				String lang = attributes.getValue("lang");
				Log.d("belvonor.android", String.format("[%s] %s %s \"%s\"", code, vid, lang, text));
				if ((filterLang.equals("empty") || filterLang.equalsIgnoreCase(lang)) && filterCode.equalsIgnoreCase(code))
					vocabList.add(new Vocab(vid, text));
			}
		}
		List<Vocab> getVocabs() { return vocabList; }
	}

	private static class InstallTask extends Frag.Async.Task<Void, Void, Integer> {
		String baseUrl, filename;
		InstallTask(String b, String f) { baseUrl = b; filename = f; }
		@Override protected Integer doInBackground(Void... args) {
			// The download goes to a file in the app's files directory, which the finally block
			// deletes whatever the outcome.
			File localFile = App.context.getFileStreamPath(filename);
			try {
				try {
					String url = baseUrl + filename;
					Log.d("belvonor.android", String.format("fetching %s", url));
					HttpResponse response = authHttpClient().execute(new HttpGet(url));
					if (response.getStatusLine().getStatusCode() != 200)
						throw new IOException(response.getStatusLine().toString());
					// try-with-resources closes the stream even if writeTo throws.
					try (FileOutputStream out = new FileOutputStream(localFile)) {
						response.getEntity().writeTo(out);
					}
				}
				catch (Exception e) {
					Log.e("belvonor.android", "Vocab download failed", e);
					return R.string.download_fail;
				}

				try {
					// Taking the EngineWrapper.class lock keeps this from interleaving with
					// RestoreTask, which locks the same class.
					synchronized(EngineWrapper.class) {
						// A backup is made only when none exists, so repeated installs keep the
						// dictionary from before the first install.
						if (!backupExists())
							EngineWrapper.saveUserDict(backupFile().getPath());
						EngineWrapper.loadUserDict(localFile.getPath());
						EngineWrapper.saveUserDict();
					}
				}
				catch (Exception e) {
					Log.e("belvonor.android", "Vocab install failed", e);
					return R.string.cant_happen;
				}
			}
			finally {
				localFile.delete();
			}

			// 0 means success; any other result is a string resource ID that becomes
			// state.errorMsg.
			return 0;
		}
		@Override protected void onPostExecute2(Integer result) {
			VocabDownload activity = (VocabDownload)frag.getActivity();
			State s = activity.state;
			if (result != 0) {
				s.stage = Stage.ERROR;
				s.errorMsg = result;
				activity.stateChanged();
			}
			else {
				// Spoof demo mode since we're installing vocabs
				if (Licensing.getState() == Licensing.State.NONE) {
					App.prefs.edit().putString("unlock_code", "DEMODEMODEMODEMO").commit();
				}
				activity.finish();
				new App.Toast(R.string.vocab_installed).show();
			}
		}
	}

	/*
	 * Restoring the user dict
	 */

	static boolean backupExists() { return backupTimestamp() != 0L; }
	/**
	 * File.lastModified returns 0 for a missing file, so a zero timestamp is what backupExists
	 * treats as no backup.
	 */
	static long backupTimestamp() { return backupFile().lastModified(); }
	static File backupFile() {
		final String lang = App.prefs.getString("language", "");
		// The name combines the language preference with "-demo-backup" through userDictBasename,
		// so each language has its own backup.
		return new File(App.context.getFilesDir(), EngineWrapper.userDictBasename(lang + "-demo-backup"));
	}

	/**
	 * The restore runs only after confirmation, and its progress dialog uses the fragment manager
	 * of the activity handed to the listener.
	 */
	private static void restoreBackup(final FragmentManager fm) {
		new Frag.ConfirmedAlert().setMessage(R.string.confirm_restore)
			.setTitle(R.string.restore_backup)
			.setPositive(R.string.ok, new Frag.Alert.Listener() {
				@Override public void run(FragmentActivity activity) {
					new Frag.Async(new RestoreTask()).setMessage(R.string.please_wait).show(activity.getSupportFragmentManager());
				}
			})
			.setNegative(R.string.cancel, null)
			.show(fm);
	}

	private static void deleteBackup(FragmentManager fm) {
		new Frag.Alert().setMessage(R.string.are_you_sure)
			.setIcon(R.drawable.ic_dialog_red_alert)
			.setTitle(R.string.delete_backup)
			.setPositive(R.string.ok, new Frag.Alert.Listener() {
				@Override public void run(FragmentActivity activity) {
					// The cast to Menu ties this dialog to the Menu screen; refresh then disables
					// the entries for the deleted backup.
					backupFile().delete();
					((Menu)activity).refresh();
				}
			})
			.setNegative(R.string.cancel, null)
			.show(fm);
	}

	private static class RestoreTask extends Frag.Async.Task<Void, Void, Void> {
		@Override protected Void doInBackground(Void... ignored) {
			// Loads the backup into the engine, saves it as the current user dictionary, then
			// deletes the backup so that backupExists turns false; any failure goes to
			// App.cantHappen.
			synchronized (EngineWrapper.class) {
				try {
					EngineWrapper.loadUserDict(backupFile().getPath());
					EngineWrapper.saveUserDict();
					backupFile().delete();
					new App.Toast(R.string.vocab_restored).show();
				}
				catch (Exception e) {
					App.cantHappen(e);
				}
			}
			return null;
		}
		/**
		 * After the restore the backup is gone, so refresh disables restore and delete.
		 */
		@Override protected void onPostExecute2(Void ignored) {
			((Menu)frag.getActivity()).refresh();
		}
	}

	// Preference screen for restoring or deleting the vocab backup.

	public static class Menu extends PreferenceFragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.demo_mode);
			// The check runs only on first creation, not after recreation; onNewIntent repeats it
			// when the running activity is reused.
			if (savedInstanceState == null)
				skipIfNoBackup();
		}

		@Override protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			skipIfNoBackup();
		}

		/**
		 * Without a backup there is nothing to restore or delete, so the download screen replaces
		 * this one.
		 */
		private void skipIfNoBackup() {
			if (!backupExists()) {
				startActivity(new Intent(this, VocabDownload.class));
				finish();
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			refresh();
		}

		/**
		 * Both entries are enabled only while a backup exists, and the restore summary then shows
		 * its modification time as a medium date and time.
		 */
		private void refresh() {
			Preference restore = findPreference(getString(R.string.restore_backup));
			Preference delete = findPreference(getString(R.string.delete_backup));

			if (backupExists()) {
				restore.setEnabled(true);
				delete.setEnabled(true);
				restore.setSummary(getString(R.string.backup_time,
					DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(backupTimestamp()))));
			}
			else {
				restore.setEnabled(false);
				delete.setEnabled(false);
				restore.setSummary(R.string.backup_nonexistent);
			}
		}

		@Override
		public boolean onPreferenceTreeClick(Preference pref) {
			String key = pref.getKey();
			// Preferences without a key, and any unknown key, return false and are not handled
			// here.
			if (key == null)
				return false;
			else if (key.equals(getString(R.string.restore_backup))) {
				restoreBackup(getSupportFragmentManager());
				return true;
			}
			else if (key.equals(getString(R.string.delete_backup))) {
				deleteBackup(getSupportFragmentManager());
				return true;
			}
			else
				return false;
		}
	}
}

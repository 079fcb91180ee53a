/*
 * A family of dialog fragments built in layers. RetainedDialog keeps its instance across
 * configuration changes and shows itself under its class name as the tag. Alert builds an
 * AlertDialog from chained setters: a title, an icon, a message or an item list, and up to three
 * buttons whose listeners receive the host activity. ConfirmedAlert swaps the message for an
 * inflated layout whose checkbox gates the positive button. Async shows an indeterminate progress
 * dialog tied to an AsyncTask: the task finishing dismisses the dialog, and dismissing the dialog
 * cancels a task that is still running. The Alert setters only store fields that onCreateDialog
 * reads when it builds the dialog; Async.setMessage also updates a dialog that already exists.
 */
package com.belvonor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

public class Frag {

	// dismisses itself when complete
	public static class Async extends Alert {
		
		/**
		 * Subclasses override onPostExecute2 and onCancelled2 instead of the final hooks, so the
		 * fragment is always dismissed before their code runs. The frag field is filled in by the
		 * Async constructor, so a task must be handed to an Async before any of these methods can
		 * work.
		 */
		public static abstract class Task<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

			protected Frag.Async frag;

			/**
			 * Delegates to the owning fragment, so this returns null whenever the fragment is
			 * detached.
			 */
			protected FragmentActivity getActivity() {
				return frag.getActivity();
			}

			@Override
			protected final void onCancelled() {
				frag.dismiss();
				onCancelled2();
			}

			protected void onCancelled2() {
			}

			@Override
			protected final void onPostExecute(Result result) {
				// The state-loss variant avoids the exception a normal dismiss throws when the
				// task completes after the activity has saved its state.
				frag.dismissAllowingStateLoss();
				onPostExecute2(result);
			}

			protected void onPostExecute2(Result result) {
			}

		}

		/**
		 * Typed with Void params because onCreate starts it with an argument-less execute().
		 */
		private Task<Void, ?, ?> task;

		public Async(Task<Void, ?, ?> task) {

			this.task = task;
			// This back-reference is what lets the task's completion callbacks dismiss this
			// fragment.
			task.frag = this;

			setMessage(R.string.please_wait);
		}

		@Override
		public void show(FragmentManager fm) {
			// The task's class name is the tag, so two Async dialogs running the same task class
			// share a tag.
			show(fm, task.getClass().getName());
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// kick off the task		
	        if (task.getStatus() == AsyncTask.Status.PENDING) {
	            // AsyncTask.execute throws if the task has already been started, so execution is
	            // attempted only from the PENDING state.
	            task.execute();
	        }
		}
	
		@Override
		public ProgressDialog onCreateDialog(Bundle savedInstanceState) {
			
			// No message is set here; onActivityCreated pushes the stored message in once
			// getDialog() can return this dialog.
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			return dialog;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			setMessage(message);
		}
		
		@Override
		public Async setMessage(CharSequence message) {
			// The field is always stored so the text survives dialog recreation; the live dialog
			// is updated only if one exists, which is not yet the case when the constructor calls
			// this.
			super.setMessage(message);
			
			if (getDialog() != null) {
				getDialog().setMessage(message);
			}
			
			return this;
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			
			// cancel the task
	        if (task.getStatus() == AsyncTask.Status.RUNNING) {
	            // Cancelling with interruption leads AsyncTask to call onCancelled instead of
	            // onPostExecute; only a RUNNING task is cancelled, so pending or finished tasks
	            // are left alone.
	            task.cancel(true);
	        }
		}	
	}
	
	public static class ConfirmedAlert extends Alert {
		
		public ConfirmedAlert() {
			super();
			// super() runs the field initialisers first, so this assignment replaces Alert's
			// default icon.
			icon = R.drawable.ic_dialog_red_alert;
		}
	
		@Override
		public AlertDialog onCreateDialog(Bundle savedInstanceState) {
			
			// The base builder has already set the message text; it is cleared next because the
			// text moves into the custom layout's TextView.
			final AlertDialog dialog = super.onCreateDialog(savedInstanceState);
					
			// add a custom view to the dialog
			dialog.setMessage(null);
			
			// inflate the confirm layout
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.confirm, null);
			dialog.setView(view);
			
			// set the view content
			TextView tvConfirmReset = (TextView)view.findViewById(R.id.tvConfirmReset);
			tvConfirmReset.setText(message);
			
			return dialog;
		}
		
		@Override
		public void onStart() {
			super.onStart();
			
			// The dialog's buttons exist only after super.onStart() has shown the dialog, so these
			// lookups have to come after it.
			final AlertDialog dialog = getDialog();

			// handle confirmed state of the dialog
			final Button btnPos = dialog.getButton(DialogInterface.BUTTON_POSITIVE);		
			final CheckBox cbConfirmReset = (CheckBox)dialog.findViewById(R.id.cbConfirmReset);
			// The initial state mirrors the checkbox, so a checkbox that is already ticked (for
			// example after recreation) leaves the button enabled.
			btnPos.setEnabled(cbConfirmReset.isChecked());
			cbConfirmReset.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // disable the positive button until the confirm checkbox is checked
                    btnPos.setEnabled(isChecked);
                }
            });
		}
	}
	
	public static class Alert extends RetainedDialog {
		
		public static interface Listener {
			void run(FragmentActivity activity);
		}
		
		public static interface ListListener {
			void run(FragmentActivity activity, int which);
		}

		/**
		 * Field initialisers run in the constructor, before the fragment has an activity, which is
		 * why the app-wide context supplies the string.
		 */
		protected CharSequence title = App.context.getString(R.string.ime_name);
		protected int icon = R.drawable.belvonor_icon_32;
		protected CharSequence message = "";
		
		/**
		 * When non-null, the list replaces the message, and a tapped item is reported through
		 * listListener.
		 */
		protected CharSequence[] list;
		
		protected CharSequence positiveCaption;
		protected Listener positiveListener;
		/**
		 * When true, the button's handler dismisses the dialog before calling its listener.
		 */
		protected boolean positiveAutoClose = true;
		
		protected CharSequence neutralCaption;
		protected Listener neutralListener;
		protected boolean neutralAutoClose = true;
			
		protected CharSequence negativeCaption;
		protected Listener negativeListener;
		protected boolean negativeAutoClose = true;
		
		protected ListListener listListener;
		
		/**
		 * Every setter returns this so calls can be chained before show().
		 */
		Alert setTitle(int titleId) {
			return setTitle(App.context.getString(titleId));
		}
		Alert setTitle(CharSequence title) {
			this.title = title;
			return this;
		}
		
		Alert setIcon(int icon) {
			this.icon = icon;
			return this;
		}
		
		Alert setMessage(int messageId) {
			return setMessage(App.context.getString(messageId));
		}
		Alert setMessage(CharSequence message) {
			this.message = message;
			return this;
		}
		
		Alert setList(int listId, ListListener listener) {
			return setList(App.context.getResources().getTextArray(listId), listener);
		}
		Alert setList(List<? extends CharSequence> list, ListListener listener) {
			// Copies the list into an array for AlertDialog.Builder.setItems.
			return setList(list.toArray(new CharSequence[0]), listener);
		}
		Alert setList(CharSequence[] list, ListListener listener) {
			this.list = list;
			this.listListener = listener;
			return this;
		}
	
		Alert setPositive(int positiveCaptionId, Listener positiveListener) {
			return setPositive(App.context.getString(positiveCaptionId), positiveListener);
		}
		Alert setPositive(CharSequence positiveCaption, Listener positiveListener) {
			this.positiveCaption = positiveCaption;
			this.positiveListener = positiveListener;
			return this;
		}
		Alert setPositiveAutoClose(boolean positiveAutoClose) {
			this.positiveAutoClose = positiveAutoClose;
			return this;
		}
		
		Alert setNeutral(int neutralCaptionId, Listener neutralListener) {
			return setNeutral(App.context.getString(neutralCaptionId), neutralListener);
		}
		Alert setNeutral(CharSequence neutralCaption, Listener neutralListener) {
			this.neutralCaption = neutralCaption;
			this.neutralListener = neutralListener;
			return this;
		}
		Alert setNeutralAutoClose(boolean neutralAutoClose) {
			this.neutralAutoClose = neutralAutoClose;
			return this;
		}
		
		Alert setNegative(int negativeCaptionId, Listener negativeListener) {
			return setNegative(App.context.getString(negativeCaptionId), negativeListener);
		}
		Alert setNegative(CharSequence negativeCaption, Listener negativeListener) {
			this.negativeCaption = negativeCaption;
			this.negativeListener = negativeListener;
			return this;
		}
		Alert setNegativeAutoClose(boolean negativeAutoClose) {
			this.negativeAutoClose = negativeAutoClose;
			return this;
		}

		@Override
		public AlertDialog onCreateDialog(Bundle savedInstanceState) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			// set the title
			builder.setTitle(title)
				.setIcon(icon);
			
			// setup the list or message
			if (list != null) {
				// A tapped item dismisses the dialog first and then passes its zero-based index as
				// which; for example, the third entry gives 2.
				builder.setItems(list, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	
	                	dialog.dismiss();
	                	
	                	if (listListener != null) {
	                		listListener.run(getActivity(), which);
	                	}
	               }
	            });
			} else {
				builder.setMessage(message);
			}
			
			// setup the choices
			if (positiveCaption != null) {
				// Each button is added only when its caption is non-null, so a listener without a
				// caption is never attached to a button.
				builder.setPositiveButton(positiveCaption, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	
		            	if (positiveAutoClose) {
		            		dialog.dismiss();
		            	}
		            	
		            	if (positiveListener != null) {
		            		positiveListener.run(getActivity());
		            	}
		            }
		        });
			}
			
			if (neutralCaption != null) {
	            builder.setNeutralButton(neutralCaption, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	
		            	if (neutralAutoClose) {
		            		dialog.dismiss();
		            	}
		            	
		            	if (neutralListener != null) {
		            		neutralListener.run(getActivity());
		            	}
		           }
		        });
			}
			
			if (negativeCaption != null) {
		        builder.setNegativeButton(negativeCaption, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	
		            	if (negativeAutoClose) {
		            		dialog.dismiss();
		            	}
		            	
		            	if (negativeListener != null) {
		            		negativeListener.run(getActivity());
		            	}
		            }
		        });
			}			
	        
	        // Create the AlertDialog object and return it
	        return builder.create();
		}		
		
		@Override
		public AlertDialog getDialog() {
			Dialog dialog = super.getDialog();
			
			// Returns null both before the dialog is created and after it is destroyed.
			return dialog == null ? null : (AlertDialog)dialog;
		}
		
		@Override
		public void onStart() {
			super.onStart();
			
			// make links in the message clickable
			TextView tvDlgMessage = (TextView)getDialog().findViewById(android.R.id.message);
			if (tvDlgMessage != null) {
				tvDlgMessage.setMovementMethod(new LinkMovementMethod());
			}
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// A cancel (back press or a touch outside) counts as the negative choice and runs the
			// same listener, with no dismiss call because the cancel itself closes the dialog.
			if (negativeListener != null) {
				negativeListener.run(getActivity());
			}
		}
		
		@Override
		public void onDestroyView() {
			// This has to run before super.onDestroyView(), which dismisses the dialog; clearing
			// the dismiss message keeps that dismissal from being delivered for a retained
			// fragment.
			if (getDialog() != null && getRetainInstance()) {
				// keep a retained dialog from being dismissed when its view is destroyed
				getDialog().setDismissMessage(null);
			}

			super.onDestroyView();
		}
	}
	
	public static class RetainedDialog extends DialogFragment {
	
		public RetainedDialog() {
			
		}
		
		public RetainedDialog(Dialog dialog) {
			this.dialog = dialog;
		}
		
		/**
		 * Returned as is by onCreateDialog; it is null when the no-argument constructor is used,
		 * so subclasses built that way override onCreateDialog.
		 */
		Dialog dialog;
	
		/**
		 * The bundle most recently filled by onSaveInstanceState; onActivityCreated passes it on
		 * in place of the argument it receives.
		 */
		private Bundle state;
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// keep the dialog around for orientation changes
			setRetainInstance(true);
		}
			
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return dialog;
		}
		
		public void show(FragmentManager fm) {
			// Uses the runtime class name as the tag, so each subclass gets its own tag.
			show(fm, getClass().getName());
		}
	
		public void show(FragmentActivity activity) {
			show(activity.getSupportFragmentManager());
		}
		
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
			// Keeps a reference to the bundle after super has written the dialog's state into it.
			this.state = savedInstanceState;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// Restores from the captured bundle; this is null until a save has happened, in which
			// case nothing is restored.
			super.onActivityCreated(state);
		}
		
	}
}

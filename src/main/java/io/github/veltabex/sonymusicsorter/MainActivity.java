/*
 * Takes a folder path typed by the user and starts a background task that walks it with
 * MusicSorter. While it runs, a modal dialog shows the name of each file as it is written or
 * skipped. Pressing the dialog's button or dismissing it asks the sorter to stop. When the walk
 * ends, the task closes the dialog and shows a toast with the written and skipped counts. The task
 * and dialog fields are shared by the click handler, the dialog listeners and the worker thread.
 */
package io.github.veltabex.sonymusicsorter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class MainActivity extends Activity implements View.OnClickListener {

	private EditText mPath;
	private Button mStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mPath = findViewById(R.id.path);
		mStart = findViewById(R.id.start);
		mStart.setOnClickListener(this);
	}

	private AlertDialog dialog;
	private Task task;
	@Override
	public void onClick(View v) {
		// Each click replaces task and dialog. The listeners read the task field when they fire,
		// so they cancel whichever task is current at that moment.
		task = new Task(mPath.getText().toString());
		task.execute();
		dialog = new AlertDialog.Builder(this).setTitle("处理中")
					.setMessage("请耐心等待")
					.setPositiveButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (task != null) {
								task.cancel();
							}
						}
					})
					.create();
		// AlertDialog buttons also dismiss the dialog, so this listener catches every way out.
		// Once the task itself dismisses the dialog at the end, the walk has already returned, and
		// the cancel flag it sets is never read.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (task != null) {
					task.cancel();
				}
			}
		});
		dialog.show();
	}

	private class Task extends AsyncTask<Void, Void, Void> {
		String mFolder;

		public Task(String path) {
			mFolder = path;
		}

		/**
		 * Volatile because cancel() runs on the UI thread while doInBackground assigns this on the
		 * worker thread. A cancel that arrives before the assignment sees null and does nothing.
		 */
		private volatile MusicSorter musicSorter;
		/**
		 * These counters are incremented only by sorter callbacks on the worker thread. They are
		 * read in the completion runnable, which is posted after the walk returns.
		 */
		int mProcessed = 0;
		int mPassed = 0;
		
		@Override
		protected Void doInBackground(Void... params) {
			musicSorter = new MusicSorter();
			musicSorter.setCallback(new MusicSorter.Callback() {
				@Override
				public void onFileProcessed(final File file) {
					mProcessed++;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The update runs later on the UI thread, so the dialog may already be
							// closed. android.R.id.message is the view holding the AlertDialog's
							// message text.
							if (dialog != null && dialog.isShowing()) {
								TextView messageView = dialog.findViewById(android.R.id.message);
								if (messageView != null) {
									messageView.setText("正在处理：" + file.getName());
								}
							}
						}
					});
				}
				@Override
				public void onFilePassed(final File file) {
					mPassed++;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (dialog != null && dialog.isShowing()) {
								TextView messageView = dialog.findViewById(android.R.id.message);
								if (messageView != null) {
									messageView.setText("跳过：" + file.getName());
								}
							}
						}
					});
				}
			});
			try {
				musicSorter.processFilesInFolder(new File(mFolder));
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "目录有误", Toast.LENGTH_SHORT).show();
					}
				});
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					Toast.makeText(getApplicationContext(),
							"处理完毕：处理[" + mProcessed + "]个， 忽略[" + mPassed + "]个",
							Toast.LENGTH_SHORT).show();
				}
			});
			return null;
		}

		/**
		 * This overloads AsyncTask's cancel(boolean). It only stops the sorter's loop and does not
		 * cancel the AsyncTask itself.
		 */
		public void cancel() {
			if (musicSorter != null) {
				musicSorter.cancel();
			}
		}

	}
}

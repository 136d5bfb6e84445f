/*
 * Lists the files of one document category so the user can tick them for sending, and writes every
 * tick into the static selection map in SelectFileFragment. LocalFileExplorerActivity later turns
 * that map into its result. On create, the views are bound and the category list is loaded from
 * FileCategoryBrowser when the intent's "tag" extra is "categoryBrowser"; then the click and
 * search listeners are attached. Typing, or the keyboard search action, reloads the list through
 * LocalFileLoader and rebuilds the adapter over the same items list. The toolbar button sets
 * LocalFileExplorerActivity.returnResult and finishes, and the explorer checks that flag in its
 * onResume.
 */
package com.dortarex.mixin.app.message.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.SelectFileListItem;
import com.dortarex.mixin.app.message.fragment.SelectFileFragment;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.loadFileUtil.FileCategoryBrowser;
import com.dortarex.mixin.utils.loadFileUtil.LocalFileLoader;
import com.dortarex.mixin.utils.loadFileUtil.adapterhelper.CommonBean;
import com.dortarex.mixin.utils.loadFileUtil.utils.FileCategoryHelper;
import com.dortarex.mixin.utils.loadFileUtil.utils.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadFileItemActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Category index read from the "dataList" extra; values 0 through 6 pick the toolbar title and
	 * the row icon. It is also the loader id destroyed before each search, and it stays 0 when no
	 * category extra was given.
	 */
	private int fileType;
	/**
	 * Rows shown by the adapter; the adapter holds this same list, so clearing it here empties the
	 * adapter as well.
	 */
	private List<CommonBean> items;
	private ListView listView;
	private LinearLayout emptyLayout,rootLayout;
	private TextView emptyText;
	private String tag = null;
	private EditText searchEdit;
	/**
	 * Tick state per row position, which getView uses to restore ticks on recycled rows. It is
	 * cleared on every search because positions then refer to different files.
	 */
	private Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
	private MyAdapter adapter ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loadfileitem);
		// Cleared here so that only a confirm from this screen makes the explorer return its
		// result on resume.
		LocalFileExplorerActivity.returnResult = false;
		// Views must be bound first, because hideEmpty and initListeners both use listView and the
		// other fields set here.
		refresh();
		hideEmpty();
		initListeners();
		//软键盘搜索
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {
				
				// Only the search key reloads; other editor actions fall through. The steps match
				// afterTextChanged, so a query already loaded by typing is loaded again on search.
				if(actionID == EditorInfo.IME_ACTION_SEARCH){
					String word = searchEdit.getText().toString().trim();
					items.clear();
					checkedStates.clear();
					// Drops the loader registered under the category id before a new
					// LocalFileLoader is started for the query.
					getSupportLoaderManager().destroyLoader(fileType);
					
					//数据加载
					LocalFileLoader load = new LocalFileLoader(LoadFileItemActivity.this, fileType);
					load.loadFiles(new LocalFileLoader.LocalFileLoadListener() {
						
						@Override
						public void onFilesLoaded(ArrayList<String> list) {
							
							if(list.size()>0){
								for(String file : list ){	
									
									listView.setVisibility(View.VISIBLE);
									emptyLayout.setVisibility(View.GONE);
									File f = new File(file);
									// Search results carry no bitmap, and getView takes the row
									// icon from fileType anyway.
									CommonBean commonBean = new CommonBean(null, f.getName(), f.getAbsolutePath(), false);
									items.add(commonBean);
								}
							}else{
								listView.setVisibility(View.GONE);
								emptyLayout.setVisibility(View.VISIBLE);
								emptyText.setText(getString(R.string.cloud_search_no_data));
							}
							
							// A new adapter is built over the same items list on every load, and
							// the extra notify refreshes it at once.
							adapter = new MyAdapter(items);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					}, word);
					
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});
	}
	private void refresh() {
        listView = (ListView) findViewById(R.id.id_commonListView);
        searchEdit = (EditText) findViewById(R.id.et_file_header);
        emptyLayout = (LinearLayout) findViewById(R.id.id_commonLinearLayout);
        emptyText = (TextView) findViewById(R.id.id_LinearLayoutTv);   
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        // Moves the initial focus to the root layout, away from the search field.
        rootLayout.requestFocus();
        rootLayout.findFocus();
    }

	private void hideEmpty() {
		items = new ArrayList<CommonBean>();
		if(getIntent().getExtras()!=null){
		   // Without extras, tag stays null: no list is built and no adapter is set.
		   tag = getIntent().getExtras().getString("tag");
		}

		if (tag != null) {
			// Only the "categoryBrowser" tag builds a list; any other tag, "openWay" included,
			// leaves the screen empty.
			if (!tag.equals("openWay") && tag.equals("categoryBrowser")) {
				fileType = getIntent().getExtras().getInt("dataList");
				setupTopBar();
				
				List<String> fileList = FileCategoryBrowser.getCategoryFiles(fileType);
				
				if(fileList.size() != 0){
					// One icon, taken from the first file, is shared by every row of the category.
					Bitmap bitmap = FileCategoryHelper.getFileIcon(this, fileList.get(0), true);
					for(String file:fileList){
						File f = new File(file);
						CommonBean commonBean = new CommonBean(bitmap, f.getName(), f.getAbsolutePath(), false);
						items.add(commonBean);
					}
					listView.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
				}else{
					listView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
				}
				adapter = new MyAdapter(items);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
		

	}

	private void initListeners() {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The shared selection holds at most 9 files. At 9, tapping an unticked row only
				// shows the limit message, while tapping a ticked row goes on to the checks below
				// and can untick it.
				if (SelectFileFragment.selectedFiles.size() == 9
						&& !((MyAdapter.ViewHolder) view.getTag()).checkBox.isChecked()) {
                    showToast2(getString(R.string.send_file_select_limit, 9));
				} else {
					// Files larger than the app's cache limit cannot be ticked; the message shows
					// that limit formatted as a size.
					long size = new File(items.get(position).getFilePath()).length();
					if (size > appContext.getCacheLimit()) {
						String sizeStr = FilesUtil.formatFileSize(appContext.getCacheLimit());
						String toast = getString(R.string.error_single_file_oversize, sizeStr);

						showToast(toast);
					} else {
						MyAdapter.ViewHolder holder = (MyAdapter.ViewHolder) view.getTag();
						// Toggling fires the box's change listener from getView, which adds or
						// removes the file in selectedFiles, so the count read below already
						// includes this tap. Example: with 3 files picked, ticking a fourth makes
						// the button read the send label followed by (4).
						holder.checkBox.toggle();
						// Written after the listener runs, so an untick leaves the position mapped
						// to false rather than absent.
						checkedStates.put(position, holder.checkBox.isChecked());
						adapter.notifyDataSetChanged();
						
						if (SelectFileFragment.selectedFiles.size() == 0) {
							toolbarButton.setVisibility(View.GONE);
						} else {
							toolbarButton
									.setText(getString(R.string.send)
											+ "(" + SelectFileFragment.selectedFiles.size() + ")");
							toolbarButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Every edit reloads, including one that empties the field; the trimmed text is
				// passed to LocalFileLoader unchanged.
				String word = searchEdit.getText().toString().trim();
				items.clear();
				checkedStates.clear();
				getSupportLoaderManager().destroyLoader(fileType);
				
				//数据加载
				LocalFileLoader load = new LocalFileLoader(LoadFileItemActivity.this, fileType);
				load.loadFiles(new LocalFileLoader.LocalFileLoadListener() {
					
					@Override
					public void onFilesLoaded(ArrayList<String> list) {
						
						if(list.size()>0){
							for(String file : list ){	
								
								listView.setVisibility(View.VISIBLE);
								emptyLayout.setVisibility(View.GONE);
								File f = new File(file);
								CommonBean commonBean = new CommonBean(null, f.getName(), f.getAbsolutePath(), false);
								items.add(commonBean);
							}
						}else{
							listView.setVisibility(View.GONE);
							emptyLayout.setVisibility(View.VISIBLE);
							// The empty view shows the no-data message only after a search; the
							// category load leaves the text the layout set.
							emptyText.setText(getString(R.string.cloud_search_no_data));
						}
						
						adapter = new MyAdapter(items);
						listView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}, word);
				
			}
		});
	}

	private void setupTopBar() {
		// Each category from 0 to 6 gets its own send title, with a confirm button wired to
		// onClick; other values set up no toolbar here.
		if (fileType == 0) {
			setupToolbarFull(getString(R.string.send_word), -1, null, -1,
					R.string.confirm, this);
		} else if (fileType == 1) {
			setupToolbarFull(getString(R.string.send_ppt), -1, null, -1,
					R.string.confirm, this);
		} else if (fileType == 2) {
			setupToolbarFull(getString(R.string.send_excel), -1, null, -1,
					R.string.confirm, this);
		} else if (fileType == 3) {
			setupToolbarFull(getString(R.string.send_pdf), -1, null, -1,
					R.string.confirm, this);
		} else if (fileType == 4) {
			setupToolbarFull(getString(R.string.send_txt), -1, null, -1,
					R.string.confirm, this);
		} else if (fileType == 5) {
			setupToolbarFull(getString(R.string.send_zip), -1, null, -1,
					R.string.confirm, this);
		} else if (fileType == 6) {
			setupToolbarFull(getString(R.string.send_apk), -1, null, -1,
					R.string.confirm, this);
		}

		// The button starts from the count already in the shared selection, so picks made before
		// this screen opened are counted.
		if (SelectFileFragment.selectedFiles.size() == 0) {
			toolbarButton.setVisibility(View.INVISIBLE);
		} else {
			toolbarButton.setVisibility(View.VISIBLE);
			toolbarButton.setText(getString(R.string.send)
					+ "(" + SelectFileFragment.selectedFiles.size() + ")");
		}
	}



	@Override
	public void onClick(View v) {
		if (v.getId() == (R.id.btn_toolbar)) {
			// Flag read by LocalFileExplorerActivity.onResume, which returns the whole selection
			// once this screen has finished.
			LocalFileExplorerActivity.returnResult = true;
			finish();
		}
	}
	
	public void showToast2(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	public class MyAdapter extends BaseAdapter{
		/**
		 * The constructor replaces this with the activity's own list, so both refer to the same
		 * rows.
		 */
		List<CommonBean> items = new ArrayList<CommonBean>();
		LayoutInflater inflater;
		public MyAdapter( List<CommonBean> itemList){
			items = itemList;
			inflater = LayoutInflater.from(LoadFileItemActivity.this);
		}
		public int getCount() {
			return items.size();
		}

		
		public Object getItem(int position) {
			return items.get(position);
		}

		
		public long getItemId(int position) {
			// Row ids are positions; they carry no file identity and change after a search.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.select_file_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.item_file_icon);
				holder.name = (TextView) convertView.findViewById(R.id.item_file_name);
				holder.size = (TextView) convertView.findViewById(R.id.item_file_size);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_file_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The position is stored on the box so its listener can read which row it belongs to.
			holder.checkBox.setTag(position);
			final SelectFileListItem selectItem = new SelectFileListItem();
			if(items.size()>0){
				// filePath receives the display name, while localFile holds the full path, whose
				// string is the key in selectedFiles.
				selectItem.filePath = items
						.get(position).getFileName();
				selectItem.localFile = new File(items.get(position)
						.getFilePath());
				// A fresh listener is attached on every bind, replacing the one for whatever row
				// the view showed before. It is attached before the setChecked calls below, so
				// when those calls change a recycled box's state, the listener writes entries for
				// the row now bound.
				holder.checkBox
						.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
							
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								int index = Integer
										.parseInt(buttonView.getTag().toString());
								if (isChecked) {
									checkedStates.put(index, isChecked);
									items.get(
											position).setChecked(true);
									SelectFileFragment.selectedFiles
											.put(selectItem.localFile.toString(),
													selectItem);
								} else {
									checkedStates.remove(index);
									items.get(
											position).setChecked(false);
									if (selectItem.localFile != null
											&& SelectFileFragment.selectedFiles
													.containsKey(selectItem.localFile
															.toString())) {
										SelectFileFragment.selectedFiles.remove(selectItem.localFile
												.toString());
									}
								}
							}
						});
				
				// Icons follow the category, not the file; for any other fileType a recycled view
				// keeps its previous icon.
				if (fileType == 0) {
					holder.icon.setImageDrawable(getResources().getDrawable(
							R.drawable.type_doc));
				} else if (fileType == 1) {
					holder.icon.setImageDrawable(getResources().getDrawable(
							R.drawable.type_ppt));
				} else if (fileType == 2) {
					holder.icon.setImageDrawable(getResources().getDrawable(
							R.drawable.type_xls));
				} else if (fileType == 3) {
					holder.icon.setImageDrawable(getResources().getDrawable(
							R.drawable.type_pdf));
				} else if (fileType == 4) {
					holder.icon.setImageDrawable(getResources().getDrawable(
							R.drawable.type_txt));
				} else if (fileType == 5) {
					holder.icon.setImageDrawable(getResources().getDrawable(
							R.drawable.type_seczip));
				} else if (fileType == 6) {
					holder.icon.setImageDrawable(getResources().getDrawable(
							R.drawable.type_apk));
				} 
	
				holder.name.setText(items.get(position).getFileName());
	
	
				// If the size lookup or formatting throws, the error is printed and the size text
				// keeps its earlier value.
				try {
					holder.size.setText(FileHelper.formatFileSize(FileHelper.getFileSize(
							new File(items.get(position).getFilePath()))));
	
				} catch (Exception e) {
					e.printStackTrace();
				}
	
			}
			
			// Recorded row state takes precedence over the shared selection, so a position mapped
			// to false is shown unticked even if its file is in selectedFiles.
			if (checkedStates != null
					&& checkedStates.containsKey(position)) {
				holder.checkBox.setChecked((Boolean) checkedStates.get(position));
			} else if (selectItem.localFile != null
					&& SelectFileFragment.selectedFiles
							.containsKey(selectItem.localFile.toString())) {
				// Rows already in the shared selection, even from before this screen opened, are
				// shown checked.
				checkedStates.put(position, true);
				holder.checkBox.setChecked(true);
			} else {
				// Rows with no recorded state and no earlier pick are shown unchecked.
				holder.checkBox.setChecked(false);
			}

			return convertView;
		}

		/**
		 * Holds a row's child views so recycled rows skip the view lookups; item clicks read the
		 * box through it.
		 */
		public final class ViewHolder {
			public ImageView icon;
			public TextView name;
			public TextView size;
			public CheckBox checkBox;
		}
	}
}

/*
 * Shows one level of the category menu as a list and opens the next screen when a row is tapped.
 * onCreate reads the parent category id from the intent, titles the screen with that category or a
 * fixed fallback caption, and installs a ListViewMenuAdapter. The adapter loads the child
 * categories, each one's main product and that product's image hash from DatabaseManager into
 * parallel lists. Pictures come from files already stored, or are downloaded on the adapter's
 * five-thread pool and then set on the UI thread. Every rebuild of the adapter, on resume or on a
 * RESULT_FIRST_USER result, shuts down the previous adapter's pool first.
 */
package com.meltatec.tdapp1;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltatec.delivery.db.DatabaseManager;
import com.meltatec.delivery.model.old.Categories;
import com.meltatec.delivery.model.old.Product;
import com.meltatec.delivery.utils.UrlAndConstDataOld;
import com.meltatec.delivery.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_layout);
		
		int parentId = getIntent().getIntExtra("parentId", 0);
		ListView listView = (ListView)findViewById(R.id.listView1);
		
		// When no stored category matches parentId, the title falls back to the fixed menu
		// caption.
		Categories cat = DatabaseManager.getInstance().getCategoriesWithId(parentId);
		String parentTitle;
		if (cat != null) {
			parentTitle = cat.getTitle();
		} else {
			parentTitle = "Меню";
		}	
		((TextView)findViewById(R.id.newsTitle)).setText(parentTitle.toUpperCase());
		
		ListViewMenuAdapter adapter = new ListViewMenuAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The row id is the category id, since getItemId returns categoriesId, so it
				// becomes the parent for the next screen. If that category has child categories,
				// TabsActivity opens in Menu mode, otherwise in Category mode; the two differ only
				// in the menuType extra, which carries the enum ordinal.
				int parentId = (int)id;
				
				SharedPreferences settings = getSharedPreferences("Id", MODE_PRIVATE);	
				int regionId = settings.getInt("regionId", 0);
				
				List<Categories> categoriesList = DatabaseManager.getInstance().getCategories(parentId, regionId, 1L, false);
				Intent intent;
				if (categoriesList.size() > 0) {
					intent = new Intent(getApplicationContext(), TabsActivity.class);
					intent.putExtra("menuType", TabsActivity.TabsCurrent.Menu.ordinal());
				} else {
					intent = new Intent(getApplicationContext(), TabsActivity.class);
					intent.putExtra("menuType", TabsActivity.TabsCurrent.Category.ordinal());
				}
				
				intent.putExtra("parentId", parentId);
				MenuActivity.this.startActivity(intent);
				
			}
		
		});
	}
	
	@Override 
	public void onBackPressed() {    	
		// Reports RESULT_CANCELED to an activity that started this one for a result, before the
		// default back handling finishes the screen.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ListView listView = (ListView)findViewById(R.id.listView1);
		// The adapter is rebuilt on every resume, so favourite changes made on screens opened from
		// here show up. Each rebuild requeries the database and creates a new thread pool, so the
		// old adapter's pool is shut down; its queued downloads still run.
		((ListViewMenuAdapter)listView.getAdapter()).executorService.shutdown();
		ListViewMenuAdapter adapter = new ListViewMenuAdapter(this);		
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the current adapter's pool from taking new downloads; tasks already queued still
		// run.
		super.onDestroy();
		((ListViewMenuAdapter)((ListView)findViewById(R.id.listView1)).getAdapter()).executorService.shutdown();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A RESULT_FIRST_USER result from a screen opened here triggers the same rebuild as
		// onResume.
		if (resultCode == RESULT_FIRST_USER) {
		      ListView listView = (ListView)findViewById(R.id.listView1);
		      ((ListViewMenuAdapter)listView.getAdapter()).executorService.shutdown();
		      ListViewMenuAdapter adapter = new ListViewMenuAdapter(this);		
		      listView.setAdapter(adapter);
		}
	}	
	
	/**
	 * Adapter over parallel lists indexed by row position: category ids, main product ids (-1 for
	 * none), upper-cased titles, and image hashes that getView fills lazily. Adding or removing a
	 * row must touch every list at the same index, or the positions drift out of step.
	 */
	public class ListViewMenuAdapter extends BaseAdapter{

		List<Integer> categoriesId = new ArrayList<Integer>();
		List<Integer> productIds = new ArrayList<Integer>();
		List<String> categoryTitles = new ArrayList<String>();
		List<String> hashes = new ArrayList<String>();		
		/**
		 * Five worker threads download pictures not yet stored; the activity shuts the pool down
		 * when it replaces or destroys this adapter.
		 */
		ExecutorService executorService;
		Activity context;
		
		public ListViewMenuAdapter(Activity context) {
			super();
			this.executorService = Executors.newFixedThreadPool(5);		
			this.context = context;
			 	
			int parentId = context.getIntent().getIntExtra("parentId", 0);		
			SharedPreferences settings = context.getSharedPreferences("Id", MODE_PRIVATE);
			int regionId = settings.getInt("regionId", 0);			
			
			// The boolean is true only at the top level (parentId 0), the one case where the code
			// below may drop index 0.
			List<Categories> categories = DatabaseManager.getInstance().getCategories(parentId, regionId, parentId == 0);	

			
			for (Categories cat: categories) {
				categoriesId.add(cat.getId());
				categoryTitles.add(cat.getTitle().toUpperCase());
				
				// The favourites row gets no product lookup. It stores -1, as does a category with
				// no main product, so the lists stay aligned.
				if (cat.getId() != DatabaseManager.FAVORITES_ID) {
					Product product = DatabaseManager.getInstance().getMainProductOfCategory(cat.getId(), regionId);
					if (product != null) {
						productIds.add(product.getId());
					} else {
						productIds.add(-1);
					}
				} else {
					productIds.add(-1);
				}
					
			}
			
			// At the top level with no favourite products, the first entry of the three lists is
			// removed; hashes is still empty at this point, so it needs no removal.
			if (parentId == 0) {		
				List<Product> favoriteProducts = DatabaseManager.getInstance().getFavoriteProducts();
				
				if (favoriteProducts.isEmpty()) {				
					categoryTitles.remove(0);
					categoriesId.remove(0);
					productIds.remove(0);
				}
			}
		}
		
		@Override
		public int getCount() {
			// The row count comes from the titles list; the other lists match its length because
			// the constructor adds to and removes from all three together.
			return categoryTitles.size();
		}

		@Override
		public Object getItem(int position) {
			return categoryTitles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the category id, which the click listener in onCreate reads as the next
			// parentId.
			return categoriesId.get(position);
		}
		
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			
			//    ---->         Делаем вьюхолдер :         <----
			final ViewHolder viewHolder;
			if (view == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				view = inflater.inflate(R.layout.category_item, null);
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView)view.findViewById(R.id.imageView1);		
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}
			// The holder records which position it shows now; a download callback compares against
			// this to avoid drawing into a view recycled for another row.
			viewHolder.position = position;
			//    ---->         Делаем вьюхолдер :       <----
			
			
			//    ---->          Для картинки :           <----
			viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Reset on every bind because a recycled view may still carry the favourites row's scale
			// type and padding, or another row's picture.
			viewHolder.imageView.setPadding(0, 0, 0, 0);
			viewHolder.imageView.setImageDrawable(null);
			
			// The favourites row shows a fixed icon, fitted and padded. Its product id is -1, so
			// its hash is "" and no download replaces the icon.
			if (categoriesId.get(position) == DatabaseManager.FAVORITES_ID) {
				viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				viewHolder.imageView.setPadding(20, 20, 20, 20);
				viewHolder.imageView.setImageResource(R.drawable.favorite_toggle_but_on);
			}
			
			//    ---->           Список хэшей :          <----
			// Fills every position up to this one, so a row shown before the rows above it still
			// finds its own hash at its index.
			while(hashes.size() <= position)
				try {	
				// A hash is looked up once per position. "" marks a row with no image, including
				// when the lookup throws.
				if (productIds.get(hashes.size()) != -1) {
					// getImageHashs can return null for a product; the resulting exception is
					// caught below and stored as "". Example: when position 5 is bound first, the
					// loop runs six times and fills indexes 0 to 5.
					String hash = DatabaseManager.getInstance().getImageHashs(productIds.get(hashes.size())).getHash();			
					hashes.add(hash);
				} else {
					hashes.add("");
				}
				} catch (Exception e) {
					hashes.add("");
				}
				
				
				
			String hash = hashes.get(position);		
						
			//    ---->          Берем картинки          <----
			if (!hash.equals("")) {			
				// Stored files are keyed by the hash plus a suffix; ProductActivity builds that
				// suffix from the image type's ordinal. A stored file is decoded here on the UI
				// thread; otherwise the download goes to the pool.
				if(Utils.IsSave(hash + "0")){
					viewHolder.imageView.setImageBitmap(Utils.GetImageFromSD(hash + "0"));
					
				} else {
					executorService.submit(new Runnable() {
						
						public void run() {
							
							
							// Downloads and saves the picture for this row; the UI callback below
							// then reads it back from storage.
							Utils.WorkWithPic(productIds.get(position), UrlAndConstDataOld.ImagesType.PRODUCT_SMALL, hashes.get(position), "vasya1");
												
							context.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Skips the update when the holder has since been rebound to
									// another row, so a late download never shows the wrong
									// picture. If the file still can't be read, the default
									// drawable is shown.
									if(position == viewHolder.position) {
										
										Bitmap image = Utils.GetImageFromSD(hashes.get(viewHolder.position) + "0");
										if (image != null) {
											viewHolder.imageView.setImageBitmap(image);
										} else {
											viewHolder.imageView.setImageResource(R.drawable.dafault);
										}
									
									}
								}
							});							
						}
					});
				}			
			}
			//    ---->          Берем картинки          <----
			
			
			TextView tv1 = (TextView)view.findViewById(R.id.textView1);
			tv1.setText(categoryTitles.get(position).toUpperCase());
			
			return view;
		}
		
	}
	
	/**
	 * Holds a row's image view and the position last bound to it; the view's tag carries it across
	 * recycling.
	 */
	private static class ViewHolder {
		
		public int position;
		public ImageView imageView;
	
	}
}

/*
 * Shows the basket held in the local database as a list and keeps the running order total in the
 * "Id" shared preferences, alongside the region, address, phone and minimum-order values. onCreate
 * binds the list adapter and builds one sending thread. The order button checks the minimum sum
 * and an empty total, then delivery hours through isDeliveryWorkNow, then passes the thread and a
 * progress dialog to BasketDialog via SendOrderBeforeOddQuestion. The thread builds text summary
 * lines, posts the order through getOrderJson and sendOrderJson, and back on the UI thread, on a
 * "1" reply, writes order history, zeroes the total and empties the basket.
 */
package com.meltatec.tdapp1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltatec.delivery.db.DatabaseManager;
import com.meltatec.delivery.model.old.Basket;
import com.meltatec.delivery.model.old.OrdersHistory;
import com.meltatec.delivery.model.old.OrdersProducts;
import com.meltatec.delivery.model.old.TimeTable;
import com.meltatec.delivery.utils.UrlAndConstDataOld;
import com.meltatec.socialnetworks.SocialActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every screen-side total is read from the "totalPrice" preference rather than recomputed from the
 * basket, so each path that changes the basket must also adjust that preference.
 */
public class BasketActivity extends SocialActivity {
	
	/**
	 * Stays null until the first order attempt; onResume refreshes it only once it exists.
	 */
	BasketDialog orderDialog;
	/**
	 * Created anew for each order attempt; the sending thread's UI callbacks dismiss it on
	 * success, failure and exception alike.
	 */
	ProgressDialog progressDialog;
	boolean firstStart = true;
	
	

	/**
	 * Reads the basket straight from DatabaseManager and also toggles the activity's empty-basket
	 * placeholder, so it needs an activity whose layout holds relativeLayout12 and frameLayout1.
	 */
	public class ListViewBasketAdapter extends BaseAdapter {
		Activity context;
		/**
		 * Kept index-parallel to basketItems: titles.get(i) is the product title of
		 * basketItems.get(i).
		 */
		List<String> titles = new ArrayList<String>();
		List<Basket> basketItems;
		
		
		public ListViewBasketAdapter(Activity context) {
			this.context = context;
			refreshData();
		}
		
		/**
		 * Clears the titles before reloading so repeated calls from deletion, onResume or a sent
		 * order don't append duplicates.
		 */
		public void refreshData() {
			titles.clear();
			basketItems = DatabaseManager.getInstance().getBasketAll();
			// With items, the placeholder is hidden and the list frame shown; with an empty basket
			// the reverse, and the loop is skipped.
			if (!basketItems.isEmpty()) {
				for (Basket basketItem : basketItems) {
					titles.add(DatabaseManager.getInstance().getProductWithId(basketItem.getProductId()).getTitle());				
				}
				context.findViewById(R.id.relativeLayout12).setVisibility(View.INVISIBLE);
				context.findViewById(R.id.frameLayout1).setVisibility(View.VISIBLE);
				
			} else {
				context.findViewById(R.id.relativeLayout12).setVisibility(View.VISIBLE);
				context.findViewById(R.id.frameLayout1).setVisibility(View.INVISIBLE);
			}
			notifyDataSetChanged();
		}
		
		
		@Override
		public int getCount() {
			return basketItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed basket row id, the same value getItemId gives, not the Basket
			// object.
			return basketItems.get(position).getId();
		}

		@Override
		public long getItemId(int position) {
			return basketItems.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Inflates a new row on every call without reusing convertView.
			View view = context
					
					.getLayoutInflater()
					.inflate(R.layout.basket_item, null);
			final ViewHolder viewHolder = new ViewHolder();
			// The position is held in a final holder so the click listeners below, which run
			// later, can look up this row's basket item.
			viewHolder.position = position;

			TextView tv1 = (TextView) view.findViewById(R.id.textView1);
			tv1.setText(titles.get(position).toUpperCase());
			TextView tv2 = (TextView) view.findViewById(R.id.textView2);
			tv2.setText(String.valueOf(basketItems.get(position).getAmount()) + " шт");
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the product screen with both the product id and the modification id of
					// this basket line.
					Intent next = new Intent(getApplicationContext(), ProductActivity.class);
					next.putExtra("detailId", basketItems.get(viewHolder.position).getProductId());
					next.putExtra("modId", basketItems.get(viewHolder.position).getModId());	
					context.startActivity(next);
					
				}
			});
			
			ImageView deleteButton = (ImageView) view.findViewById(R.id.deleteButton);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The total is reduced by amount times the current regional price; e.g. total
					// 1500, amount 2, price 300 gives 900. The price is looked up now, not stored
					// with the item.
					int totalPrice = context.getSharedPreferences("Id", MODE_PRIVATE).getInt("totalPrice", 0); 
					int productId = basketItems.get(viewHolder.position).getProductId();
					int regionId = context.getSharedPreferences("Id", MODE_PRIVATE).getInt("regionId", 0);
					int price = DatabaseManager.getInstance().getPrices(productId, regionId);
                    
					
					totalPrice = totalPrice - basketItems.get(viewHolder.position).getAmount()*price;
					context.getSharedPreferences("Id", MODE_PRIVATE).edit().putInt("totalPrice", totalPrice).commit();
					// The item is deleted only after its amount has been read for the subtraction
					// above.
					DatabaseManager.getInstance().deleteBasket(basketItems.get(viewHolder.position));
									   
					TextView totalPriceText = (TextView) context.findViewById(R.id.totalPrice3);
					
					totalPriceText.setText(String.valueOf(totalPrice) + " р.");
					
					// Reloads the list, which also shows the empty placeholder if this was the
					// last item.
					refreshData();
				}
			});
			
			return view;
		}

	}
	
	/**
	 * Holds only the row position; no views are cached.
	 */
	private static class ViewHolder {
		public int position;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.basket_layout);
		
		//Делаем adressId = -1
		if (firstStart) {
			getSharedPreferences("Id", MODE_PRIVATE).edit().putInt("addressId", -1).commit();
		}
		
		// Both values are captured once at creation and used by the sending thread, so its "На
		// сумму" line shows the total as it stood when the screen was created, while the history
		// entry rereads the preference later.
		final int regId = getSharedPreferences("Id", MODE_PRIVATE).getInt("regionId", 0);
		final int totalPrice = getSharedPreferences("Id", MODE_PRIVATE).getInt("totalPrice", 0); 
		
		
				
		TextView text = (TextView) findViewById(R.id.totalPrice3);
		
		text.setText(String.valueOf(totalPrice) + " р.");
		
		ListView listView = (ListView)findViewById(R.id.basketList);
		// The adapter's constructor already loads data and sets the placeholder visibility, so it
		// must run after setContentView.
		listView.setAdapter(new ListViewBasketAdapter(BasketActivity.this));
		
		//Generate order
		final Thread sendOrderThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					// Runs off the UI thread; the basket is read fresh at send time, not taken
					// from the adapter.
					final List<Basket> items = DatabaseManager.getInstance().getBasketAll();
					final List<String> orderLines = new ArrayList<String>();
					
				
					for (int i=0, len = items.size(); i<len; i++) {
						
						
						// A line whose price or title lookup throws is left out of the summary
						// without stopping the order.
						try {
							int productId = items.get(i).getProductId();
							int price = DatabaseManager.getInstance().getPrices(productId, regId);
							String title = DatabaseManager.getInstance().getProductWithId(productId).getTitle();
							
					orderLines.add(title + " " + String.valueOf(items.get(i).getAmount())
							+ " шт. по " + String.valueOf(price) + " руб за шт.");
						} catch (Exception e) {
							
						}
						
						
					}
					
					// The sum line is always last, which the history loop relies on to skip it.
					orderLines.add("На сумму: " + String.valueOf(totalPrice) + " руб");
					
					// An empty basket makes getOrderJson throw on get(0), landing in the outer
					// catch below.
					List<NameValuePair> json = getOrderJson(items);
					final String responseString = sendOrderJson(json);
					
					
					
					// Toasts, dialogs and views may only be touched on the UI thread, hence the
					// hand-off.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							
							// Only the exact reply "1" counts as success; a null reply from a
							// failed request goes to the error branch and is logged as "null".
							if ("1".equals(responseString)) {
								Toast.makeText(BasketActivity.this, "Заказ принят, скоро с Вами свяжется оператор", Toast.LENGTH_SHORT).show();
								
								//save in history
								int totalPrice = getSharedPreferences("Id", MODE_PRIVATE).getInt("totalPrice", 0);
								
								// The history row is created before its product lines because each
								// line needs orderHistory.getId().
								OrdersHistory orderHistory = new OrdersHistory();
								orderHistory.setDate(new Date().toLocaleString());
								orderHistory.setPrice(totalPrice);
								DatabaseManager.getInstance().createOrdersHistory(orderHistory);
								
								List<OrdersProducts> ordersProducts = new ArrayList<OrdersProducts>();
								
								// Writes one history line per summary line except the closing sum,
								// linked to the id of the history row just created.
								for (int i=0; i<orderLines.size() - 1; i++) {
							
									OrdersProducts orderProduct = new OrdersProducts();
									orderProduct.setOrderId(orderHistory.getId());
									orderProduct.setTitle(orderLines.get(i));
									ordersProducts.add(orderProduct);
									
								}
										
								DatabaseManager.getInstance().createOrdersProducts(ordersProducts);
								
								// Resetting the total, emptying the basket and refreshing the list
								// keep the preference, database and screen in agreement at zero.
								getSharedPreferences("Id", MODE_PRIVATE).edit().putInt("totalPrice", 0).commit();
								DatabaseManager.getInstance().deleteAllBasket();
								
								ListView listView = (ListView)findViewById(R.id.basketList);
								((ListViewBasketAdapter)listView.getAdapter()).refreshData();
								TextView totalPriceText = (TextView) findViewById(R.id.totalPrice3);
								totalPriceText.setText("0 р.");
								
							} else {
								Toast.makeText(BasketActivity.this, "Произошла ошибка передачи данных, попробуйте повторить " +
										"заказ позже!", Toast.LENGTH_SHORT).show();
								Log.e("error", String.valueOf(responseString));
							}
							
						}
					});
					
				} catch (Exception e) {
					
					// Any exception in building or sending closes the activity after the toast.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(BasketActivity.this, "Произошла ошибка, попробуйте еще раз", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			  
			}
		});
	
		
		
	Button orderButton = (Button)findViewById(R.id.orderButton);
	orderButton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// The limit check comes first: with a minimum of 500 and a total of 0 the minimum-sum
			// toast appears, not the empty-order one; the empty-order toast shows only when the
			// minimum is 0.
			int totalPrice = getSharedPreferences("Id", MODE_PRIVATE).getInt("totalPrice", 0);
			int minCashForRegion = getSharedPreferences("Id", MODE_PRIVATE).getInt("minCashForRegion", 0);
			
			//Проверка на минимальный платеж
			if (totalPrice >= minCashForRegion) {
				if (totalPrice != 0) {
				//Проверка на время доставки
				String workTitle = isDeliveryWorkNow();
				// An empty string from isDeliveryWorkNow means delivery is open now; otherwise it
				// holds the title for the warning dialog.
				if (workTitle.length() == 0) {
					SendOrderBeforeOddQuestion(sendOrderThread);
				} else {
					AlertDialog.Builder dialBuilder = new AlertDialog.Builder(BasketActivity.this);
					dialBuilder.setTitle(workTitle)
					
					.setMessage("Ваш заказ может быть не обработан, желаете продолжить?");
						
					dialBuilder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							SendOrderBeforeOddQuestion(sendOrderThread);
							
							
						}
					});
					
					dialBuilder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							
						}
					});
					
				    AlertDialog dialog = dialBuilder.create();
				    
					
					dialog.show();
					
				}
				} else 
				Toast.makeText(BasketActivity.this, "Нельзя оформлять пустой заказ!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BasketActivity.this,
						"Минимальная сумма заказа: " + String.valueOf(minCashForRegion) + "р",
								 Toast.LENGTH_SHORT).show();
			}
			
			
			
		}
	});
	}

	/**
	 * Creates a fresh cancelable progress dialog each time and hands it, with the thread, to
	 * BasketDialog, which is then shown.
	 */
	void SendOrderBeforeOddQuestion(final Thread sendOrderThread) {
		
		progressDialog = new ProgressDialog(BasketActivity.this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Отправка заказа..");
		orderDialog = new BasketDialog(BasketActivity.this, progressDialog, sendOrderThread);
		orderDialog.show();	
	}
	
	/**
	 * Wraps Monday (1) back to Sunday (7); e.g. 1 gives 0, which becomes 7.
	 */
	private int getPreviousDay(int dayNow) {
		int previousDay=dayNow-1;
		
		if (previousDay==0) {
			previousDay=7;
		}
		
		return previousDay;
	}
	
	/**
	 * Returns "" when ordering is within hours or no timetable row exists for today, else a
	 * message with the hours.
	 */
	private String isDeliveryWorkNow(){
		
		Date d = new Date();
	    // Date.getDay() numbers Sunday 0, while the timetable runs 1 (Monday) to 7 (Sunday).
	    int dayNow = (d.getDay() == 0) ? 7 : d.getDay();
	    
		int regId = getSharedPreferences("Id", MODE_PRIVATE).getInt("regionId", 0);
		TimeTable timeTable = DatabaseManager.getInstance().getTimeTable(regId,dayNow);
		String workTitle;
		
		// Missing timetable data is treated as always open.
		if(timeTable==null) {
			workTitle = "";
		} else {
		
		    // "HH:MM" strings become comparable integers by dropping the colon; e.g. "09:30"
		    // becomes 930 and "22:00" becomes 2200.
		    int timeStart=Integer.parseInt(timeTable.getStartWork().replace(":", ""));
		    int timeEnd=Integer.parseInt(timeTable.getEndWork().replace(":", ""));
		    Date now = new Date();
		    // Built the same way as the timetable values; e.g. 14:05 gives 1405.
		    int timeNow=now.getHours()*100+now.getMinutes();
		    
		    // Only a previous day's shift that crosses midnight (end not after start) runs into
		    // this morning; otherwise the end is -1, which no time of day reaches.
		    TimeTable previousTimeTable = DatabaseManager.getInstance().getTimeTable(regId,getPreviousDay(dayNow));
		    int timeEndPreviousDay = -1;
		    if (previousTimeTable != null) {
		    	int previousStart = Integer.parseInt(previousTimeTable.getStartWork().replace(":", ""));
		    	int previousEnd = Integer.parseInt(previousTimeTable.getEndWork().replace(":", ""));
		    	if (previousEnd <= previousStart) timeEndPreviousDay = previousEnd;
		    }
		    
		    
		    // before today's opening the previous day's shift may still be running
		    	if (timeNow < timeStart) {
		    		
		    		// E.g. yesterday 20:00–02:00 gives timeEndPreviousDay 200; at 01:15 (115),
		    		// before today's 1000 start, 115 <= 200 so it counts as open.
		    		if (timeNow <= timeEndPreviousDay)
		    			workTitle = "";
		    		else workTitle = "Доставка начинает работу в "+timeTable.getStartWork();
		    		
		        } else {
		        	// A same-day shift checks both bounds; when today's end is not after its start
		        	// the shift crosses midnight and any time from the start onwards is treated as
		        	// open.
		        	if (timeEnd > timeStart) {
		        		if (timeStart > timeNow || timeNow > timeEnd)
		        		workTitle = "Доставка работает с " + timeTable.getStartWork() + " до " + timeTable.getEndWork();
		        		else 
		        		workTitle = "";
		        	} else workTitle = "";
		        		
		        }
		}	
		        
		return workTitle;
	}
    
	
	/**
	 * Builds the POST form fields; the "c" field carries the basket as a JSON array of objects
	 * with id, mod and amount, all written as quoted strings.
	 */
	private List<NameValuePair> getOrderJson(List<Basket> items) {
		
		

		int regId = getSharedPreferences("Id", MODE_PRIVATE).getInt("regionId", 0);
		
		StringBuilder builder = new StringBuilder();
		
				// The first item is written without a leading comma and the rest with one, giving
				// e.g. [{"id": "5","mod": "0", "amount": "2"},{...}].
				builder.append("[")
				.append("{")
				.append("\"id\": \"").append(items.get(0).getProductId()).append("\"")
				.append(",\"mod\": \"").append(items.get(0).getModId()).append("\"")
				.append(", \"amount\": \"").append(items.get(0).getAmount()).append("\"")
				.append("}");
				for (int i=1; i<items.size(); i++) {
					builder
					
					.append(",{")
					.append("\"id\": \"").append(items.get(i).getProductId()).append("\"")
					.append(",\"mod\": \"").append(items.get(i).getModId()).append("\"")
					.append(", \"amount\": \"").append(items.get(i).getAmount()).append("\"")
					.append("}");
				}
				builder
					.append("]");
		
		
		// Address and extra text are joined with no separator into the "a" field.
		String adr = getSharedPreferences("Id", MODE_PRIVATE).getString("address", "");
		String extra = getSharedPreferences("Id", MODE_PRIVATE).getString("extra", "");
		
		
		// The total is taken from the on-screen text, so "tp" includes the " р." suffix.
		TextView totalPriceText = (TextView) findViewById(R.id.totalPrice3);
		String tPrice = totalPriceText.getText().toString();
		
		String phone = getSharedPreferences("Id", MODE_PRIVATE).getString("phone", "");
		String oddMoney = getSharedPreferences("Id", MODE_PRIVATE).getString("oddMoney", "");
		
			
		List<NameValuePair> json = new ArrayList<NameValuePair>();

		json.add(new BasicNameValuePair("r", String.valueOf(regId)));
		json.add(new BasicNameValuePair("t", "order"));
		json.add(new BasicNameValuePair("c", builder.toString()));
		json.add(new BasicNameValuePair("a", adr + extra));
		json.add(new BasicNameValuePair("tp", tPrice));
		json.add(new BasicNameValuePair("cash", oddMoney));
		json.add(new BasicNameValuePair("p", phone));
		json.add(new BasicNameValuePair("login", "shopuser1"));
		
		
		return json;
	}
	
	/**
	 * Reloads the basket and total on return, since ProductActivity may have changed them.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    if (orderDialog != null) orderDialog.refreshDialog();
	    
	    ListView listView = (ListView)findViewById(R.id.basketList);
		((ListViewBasketAdapter)listView.getAdapter()).refreshData();
	    int totalPrice = getSharedPreferences("Id", MODE_PRIVATE).getInt("totalPrice", 0); 
	    TextView text = (TextView) findViewById(R.id.totalPrice3);
	    text.setText(String.valueOf(totalPrice) + " р.");
	}
	
	/**
	 * Posts the form as UTF-8 and returns the reply body with its line breaks removed, or null if
	 * the request or reading throws.
	 */
	private String sendOrderJson(List<NameValuePair> json) throws UnsupportedEncodingException, IOException, ClientProtocolException {
		InputStream content = null;
		
		try {
			HttpClient httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost (UrlAndConstDataOld.getServerUrl() + "service/send_mail_post_by_id.php");

	        httppost.setEntity(new UrlEncodedFormEntity(json, "UTF-8"));

	        //Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        
	        // The reader uses the platform default charset, while the request body is sent as
	        // UTF-8.
	        content = entity.getContent();
	        
	        
	    	StringBuilder builder = new StringBuilder();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	        for (String line = null; (line = reader.readLine()) != null;) {
	            builder.append(line);
	        }
	        
	        return builder.toString(); 
		
		} catch (Exception e) {
			// Failures surface as null, not exceptions; only closing the stream in finally can
			// still throw IOException.
			return null;
		} finally {
			// Closing the content releases the connection.
			if (content != null) content.close();
		}

	}
}

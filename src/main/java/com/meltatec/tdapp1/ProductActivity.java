/*
 * Shows one product with its picture, weight, description and price, lets the user pick a quantity
 * and writes it to the basket table. onCreate loads the product, its regional price, image hash
 * and any existing basket row (modifier 0) from DatabaseManager, then wires the plus, minus,
 * basket, favourite and back controls. totalPrice is read from the "Id" preferences, changed by
 * each quantity step, and stored back only by AddBasketItemsToDB, which then finishes the screen.
 * Pictures are fetched on plain threads by SetPicture, and ShowPictureDefinitionDialog asks once
 * whether to load large images, storing the answer as definitionId.
 */
package com.meltatec.tdapp1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.meltatec.delivery.db.DatabaseManager;
import com.meltatec.delivery.model.old.Basket;
import com.meltatec.delivery.model.old.ImageHashs;
import com.meltatec.delivery.model.old.Product;
import com.meltatec.delivery.utils.UrlAndConstDataOld;
import com.meltatec.delivery.utils.Utils;

public class ProductActivity extends Activity {

	/**
	 * The animation the next tap on the image will run; the end listeners swap it between hide and
	 * show, so taps alternate.
	 */
	TranslateAnimation productAnimation;
	/**
	 * Running basket total in the same units as price, read from preferences in onCreate and
	 * written back in AddBasketItemsToDB.
	 */
	int totalPrice;

	/**
	 * Downloads the picture of the given type on a new thread, then shows it on the UI thread from
	 * the stored file keyed by hash plus the type's ordinal. Calls may overlap, because onCreate
	 * starts one and ShowPictureDefinitionDialog may start another for the big image.
	 */
	private void SetPicture(final int productId, final String hash, final UrlAndConstDataOld.ImagesType type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Utils.WorkWithPic(productId, type, hash, "vasya1");

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// A small picture that arrives after the big one is saved would hide it.
						if (type == UrlAndConstDataOld.ImagesType.PRODUCT_SMALL && Utils.IsSave(hash + "1")) return;
						Bitmap picture = Utils.GetImageFromSD(hash + String.valueOf(type.ordinal()));

						ImageView imageView = (ImageView)findViewById(R.id.detailImage);

						// A file that can't be read falls back to the default drawable.
						if (picture != null) {							
							imageView.setImageBitmap(picture);
						} else {
							imageView.setImageResource(R.drawable.dafault);
						}
					}
				});
			}
		}).start();
	}





	void SetProductImageAnimation() {		

		final ImageView productImage = (ImageView) findViewById(R.id.detailImage);

		// Slides the image up by 80% of its own height over one second; setFillAfter keeps it
		// there once finished, and the show animation moves it from that offset back to zero.
		final TranslateAnimation hideProductImageAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -0.80f);
		hideProductImageAnimation.setInterpolator(new DecelerateInterpolator());
		hideProductImageAnimation.setDuration(1000);
		hideProductImageAnimation.setFillAfter(true);

		final TranslateAnimation showProductImageAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -0.80f,Animation.RELATIVE_TO_SELF, 0.0f);
		showProductImageAnimation.setInterpolator(new DecelerateInterpolator());
		showProductImageAnimation.setDuration(1000);
		showProductImageAnimation.setFillAfter(true);
		showProductImageAnimation.setFillEnabled(true);

		// The first tap hides the image.
		productAnimation = hideProductImageAnimation;



		hideProductImageAnimation.setAnimationListener(new Animation.AnimationListener(){

			public void onAnimationStart(Animation animation) { }
			public void onAnimationRepeat(Animation animation) { }

			public void onAnimationEnd(Animation animation) {
				productAnimation = showProductImageAnimation;
				productImage.setClickable(true);
			}
		});

		showProductImageAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				productAnimation = hideProductImageAnimation;
				productImage.setClickable(true);
			}

		});

		((View)productImage.getParent()).setWillNotCacheDrawing(false);

		productImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks stay off until the running animation ends, so a second tap can't restart
				// it midway; both end listeners turn them back on.
				productImage.setClickable(false);
				productImage.startAnimation(productAnimation);
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_layout);

		final TextView productCount = (TextView)findViewById(R.id.productCount);
		int productId = getIntent().getIntExtra("detailId", 0);

		final TextView productPrice = (TextView)findViewById(R.id.productPrice);

		SharedPreferences settings = getSharedPreferences("Id", MODE_PRIVATE);  
		totalPrice = settings.getInt("totalPrice", 0);
		// definitionId -1 means the quality question was never answered; the dialog stores 1 for
		// large images and 0 for small.
		int regionId = getSharedPreferences("Id", MODE_PRIVATE).getInt("regionId",
				0);
		int definitionId = getSharedPreferences("Id", MODE_PRIVATE).getInt("definitionId",
				-1);

		final Product product = DatabaseManager.getInstance().getProductWithId(productId);

		final int price = DatabaseManager.getInstance().getPrices(productId, regionId);

		final ImageHashs imageHash = DatabaseManager.getInstance().getImageHashs(product.getId());

		final String productHash;
		if (imageHash == null) {
			productHash = "";
		} else {
			productHash = imageHash.getHash();
		}		

		// A basket row for this product with modifier 0 sets the starting count to its stored
		// amount. Without one, the count starts at 1 and one unit's price is added to totalPrice
		// at once. Example: price 250, stored total 1000, no basket row: the screen shows 1 and
		// 250, and totalPrice becomes 1250.
		Basket inBasketItem = DatabaseManager.getInstance().getBasket(productId, 0);
		if (inBasketItem != null)
		{
			productCount.setText(String.valueOf(inBasketItem.getAmount()));
			productPrice.setText(String.valueOf(inBasketItem.getAmount()*price) + " р.");
		} else {
			totalPrice = totalPrice + price;
			productCount.setText("1");
			productPrice.setText(String.valueOf(price) + " р.");
		}

		((TextView)findViewById(R.id.layoutTitle)).setText(product.getTitle().toUpperCase()); 
		((TextView)findViewById(R.id.weight)).setText(product.getWeight());
		((TextView)findViewById(R.id.description)).setText(product.getDescription());

		// если скачали большие картинки все хорошо берем большие, если нет берем маленькие

		if(!Utils.IsSave(productHash + "1")) {
			SetPicture(productId, productHash, UrlAndConstDataOld.ImagesType.PRODUCT_SMALL);
		} else {
			SetPicture(productId, productHash, UrlAndConstDataOld.ImagesType.PRODUCT_BIG);
		}	

		SetProductImageAnimation();


		final ImageView plusButton = (ImageView)findViewById(R.id.plusButton); 
		plusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The count lives only in the TextView text and is parsed back on every tap. Each
				// step moves totalPrice by one unit price and redraws the line price as price
				// times count; example: price 250, count going from 2 to 3 shows 750.
				int countNow = Integer.parseInt(productCount.getText().toString()) + 1;
				productCount.setText(String.valueOf(countNow));					
				totalPrice=totalPrice + price;
				productPrice.setText(String.valueOf(price*countNow) + " р.");
			}
		});

		final ImageView minusButton = (ImageView)findViewById(R.id.minusButton); 
		minusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The count stops at 0; a tap at 0 changes neither the count nor totalPrice.
				if (Integer.parseInt(productCount.getText().toString()) != 0) {
					int countNow = Integer.parseInt(productCount.getText().toString()) - 1;
					productCount.setText(String.valueOf(countNow));
					totalPrice=totalPrice - price;
					productPrice.setText(String.valueOf(price*countNow) + " р.");
				}
			}
		});


		LinearLayout addToBasketButton = (LinearLayout)findViewById(R.id.linearLayout8);

		addToBasketButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {

				AddBasketItemsToDB();
			}
		});

		ToggleButton favoriteToggleBut = (ToggleButton)findViewById(R.id.favoriteToggleBut);
		// The toggle starts from the stored flag, and each change is written straight to the
		// database through updateProduct.
		favoriteToggleBut.setChecked(product.getFavorite());
		
		favoriteToggleBut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				product.setFavorite(isChecked);
				
				if (isChecked) 
					Toast.makeText(ProductActivity.this,
							"Добавлено в Избранное", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(ProductActivity.this,
							"Удалено из Избранного", Toast.LENGTH_SHORT).show();
				DatabaseManager.getInstance().updateProduct(product);
			}
		});
		
		ImageView backButton = (ImageView)findViewById(R.id.backButton); 
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
		// With definitionId 1 this starts a second, big-image download alongside the one above;
		// SetPicture's early return keeps a late small picture from covering it.
		ShowPictureDefinitionDialog(productId, definitionId, productHash);
	}

	private void ShowPictureDefinitionDialog(final int productId, final int definitionId,
			final String productHash) {		
		// Asks only while no answer is stored. Yes stores 1 and starts the big download right
		// away; No stores 0 and leaves the small picture. commit writes the preference before
		// returning.
		if (definitionId == -1) {
			AlertDialog.Builder dialBuilder = new AlertDialog.Builder(this);
			dialBuilder.setMessage("Загружать изображения в высоком качестве?")
			.setTitle("Качество изображений");
			dialBuilder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					SharedPreferences.Editor editor = getSharedPreferences("Id", MODE_PRIVATE).edit();
					editor.putInt("definitionId", 1);          
					editor.commit(); 
					SetPicture(productId, productHash, UrlAndConstDataOld.ImagesType.PRODUCT_BIG);

				}
			});
			dialBuilder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					SharedPreferences.Editor editor = getSharedPreferences("Id", MODE_PRIVATE).edit();
					editor.putInt("definitionId", 0);          
					editor.commit(); 
				}
			});
			AlertDialog dialog = dialBuilder.create();
			dialog.show();
		}		
		// A stored 1 loads the big picture on each later visit without asking.
		if (definitionId == 1) {
			SetPicture(productId, productHash, UrlAndConstDataOld.ImagesType.PRODUCT_BIG);
		}		
	}

	private void AddBasketItemsToDB() {

		// Reads the product id and count again from the intent and the count view, not from
		// onCreate's locals.
		int productId = getIntent().getIntExtra("detailId", 0);
		final TextView productCount = (TextView)findViewById(R.id.productCount);	

		SharedPreferences settings = getSharedPreferences("Id", MODE_PRIVATE);
		// totalPrice is stored before the checks below, so it is saved even when the method
		// returns early without finishing.
		settings.edit().putInt("totalPrice", totalPrice).commit();

		Basket prodToBasket = new Basket();

		prodToBasket.setProductId(productId);
		int number = Integer.parseInt(productCount.getText().toString());		
		prodToBasket.setAmount(number);
		// Modifier 0 matches the getBasket lookups below and in onCreate.
		prodToBasket.setModId(0);
		
		Basket basket = DatabaseManager.getInstance().getBasket(productId, 0);
		
		// Cases by stored row and count: no row and 0 shows a message and stays on screen; no row
		// and a count above 0 creates the row; a row and 0 deletes it; a row with a different
		// amount updates it. A row with the same amount is left as it is, and every case but the
		// first finishes the screen.
		if (basket==null && number==0) { 
			Toast.makeText(this, "Нельзя добавить пустой товар!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (basket==null && number != 0) { 
			DatabaseManager.getInstance().createBasket(prodToBasket);
			Toast.makeText(this, "Товар добавлен в корзину!", Toast.LENGTH_SHORT).show();
		} else if (number==0) {
			DatabaseManager.getInstance().deleteBasket(basket);
			Toast.makeText(this, "Товар удален из корзины!", Toast.LENGTH_SHORT).show();
		} else if (basket.getAmount()!=number)	{
			basket.setAmount(number);
			DatabaseManager.getInstance().updateBasket(basket);
			Toast.makeText(this, "Количество товара в корзине изменено!", Toast.LENGTH_SHORT).show();
		}

		finish();
	}
}

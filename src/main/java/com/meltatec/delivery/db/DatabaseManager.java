/*
 * Gives every screen one shared set of ORMLite DAOs, one per entity table, all opened from a
 * single DatabaseHelper. getInstance returns null until init has run, and each init replaces the
 * set with one on a new helper. Many lookups go through where and first. where builds an
 * id-ordered query of equality filters joined by AND, with bound arguments. first takes the
 * lowest-id row, or null. Errors come out as unchecked exceptions, from the RuntimeExceptionDao
 * calls or from the wrapping in where, so no method here declares SQLException.
 */
package com.meltatec.delivery.db;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.meltatec.delivery.model.old.Addresses;
import com.meltatec.delivery.model.old.Basket;
import com.meltatec.delivery.model.old.Categories;
import com.meltatec.delivery.model.old.ImageHashs;
import com.meltatec.delivery.model.old.OrdersHistory;
import com.meltatec.delivery.model.old.OrdersProducts;
import com.meltatec.delivery.model.old.Phone;
import com.meltatec.delivery.model.old.Prices;
import com.meltatec.delivery.model.old.Product;
import com.meltatec.delivery.model.old.Restaurants;
import com.meltatec.delivery.model.old.TimeTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The one entry to the app's database. init is called by the Application and replaces the
 * instance each time.
 */
public class DatabaseManager {

	/** The id of the "Избранное" row that heads the top level of the menu. */
	public static final int FAVORITES_ID = -12;

	/**
	 * Null until init runs, so getInstance returns null before that.
	 */
	private static DatabaseManager instance;

	/**
	 * Every DAO comes from the same helper. Queries name columns by the entity field names, such
	 * as "regionId".
	 */
	private final RuntimeExceptionDao<Categories, Integer> categoriesDao;
	private final RuntimeExceptionDao<Product, Integer> productDao;
	private final RuntimeExceptionDao<Prices, Integer> pricesDao;
	private final RuntimeExceptionDao<ImageHashs, Integer> imageHashsDao;
	private final RuntimeExceptionDao<Basket, Integer> basketDao;
	private final RuntimeExceptionDao<OrdersHistory, Integer> ordersHistoryDao;
	private final RuntimeExceptionDao<OrdersProducts, Integer> ordersProductsDao;
	private final RuntimeExceptionDao<TimeTable, Integer> timeTableDao;
	private final RuntimeExceptionDao<Addresses, Integer> addressesDao;
	private final RuntimeExceptionDao<Phone, Integer> phoneDao;
	private final RuntimeExceptionDao<Restaurants, Integer> restaurantsDao;

	private DatabaseManager(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		categoriesDao = helper.getRuntimeExceptionDao(Categories.class);
		productDao = helper.getRuntimeExceptionDao(Product.class);
		pricesDao = helper.getRuntimeExceptionDao(Prices.class);
		imageHashsDao = helper.getRuntimeExceptionDao(ImageHashs.class);
		basketDao = helper.getRuntimeExceptionDao(Basket.class);
		ordersHistoryDao = helper.getRuntimeExceptionDao(OrdersHistory.class);
		ordersProductsDao = helper.getRuntimeExceptionDao(OrdersProducts.class);
		timeTableDao = helper.getRuntimeExceptionDao(TimeTable.class);
		addressesDao = helper.getRuntimeExceptionDao(Addresses.class);
		phoneDao = helper.getRuntimeExceptionDao(Phone.class);
		restaurantsDao = helper.getRuntimeExceptionDao(Restaurants.class);
	}

	public static void init(Context context) {
		instance = new DatabaseManager(context);
	}

	public static DatabaseManager getInstance() {
		return instance;
	}

	/**
	 * The rows whose columns equal the given values (column, value, column, value ...), in the
	 * order of their ids, at most limit of them when limit is not null.
	 */
	private static <T> List<T> where(RuntimeExceptionDao<T, Integer> dao, Long limit, Object... columnsAndValues) {
		// Example: (limit 1, "productId", 101, "regionId", 0) adds two eq clauses, and because
		// there are four arguments and(2) joins them; a single pair leaves one clause standing
		// alone. Arguments must come in column/value pairs with String columns, or the cast or the
		// index i + 1 fails. A null limit leaves the query unlimited.
		try {
			QueryBuilder<T, Integer> builder = dao.queryBuilder().orderBy("id", true).limit(limit);
			Where<T, Integer> where = builder.where();
			for (int i = 0; i < columnsAndValues.length; i += 2) {
				where.eq((String) columnsAndValues[i], new SelectArg(columnsAndValues[i + 1]));
			}
			if (columnsAndValues.length > 2) {
				where.and(columnsAndValues.length / 2);
			}
			return builder.query();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null for an empty list, so getBasket and getPrices can give null or a default
	 * instead of throwing.
	 */
	private static <T> T first(List<T> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Categories getCategoriesWithId(int id) {
		return categoriesDao.queryForId(id);
	}

	public List<Categories> getCategories(int parentId, int regionId, boolean withFavorites) {
		return getCategories(parentId, regionId, null, withFavorites);
	}

	/**
	 * The child categories of parentId in the region, at most limit of them when limit is not
	 * null. With withFavorites the "Избранное" row comes first.
	 */
	public List<Categories> getCategories(int parentId, int regionId, Long limit, boolean withFavorites) {
		// The favourites row is added before and outside the limit, so limit 1 with withFavorites
		// gives up to two rows. It is built in memory, not read from the table.
		List<Categories> categories = new ArrayList<Categories>();
		if (withFavorites) {
			categories.add(new Categories(FAVORITES_ID, "Избранное"));
		}
		categories.addAll(where(categoriesDao, limit, "parentId", parentId, "regionId", regionId));
		return categories;
	}

	/** The products of the category that have a price in the region. */
	public List<Product> getProductsOfCategory(int categoryId, int regionId) {
		List<Product> products = new ArrayList<Product>();
		// One price query per product, limited to one row because only its existence matters.
		// Products keep their id order.
		for (Product product : where(productDao, null, "categoryId", categoryId)) {
			if (!where(pricesDao, 1L, "productId", product.getId(), "regionId", regionId).isEmpty()) {
				products.add(product);
			}
		}
		return products;
	}

	public Product getMainProductOfCategory(int categoryId, int regionId) {
		return first(getProductsOfCategory(categoryId, regionId));
	}

	public List<Product> getFavoriteProducts() {
		// Unlike getProductsOfCategory, this ignores region and price.
		return where(productDao, null, "favorite", true);
	}

	public Product getProductWithId(int id) {
		return productDao.queryForId(id);
	}

	public void updateProduct(Product product) {
		productDao.update(product);
	}

	/** The product's price in the region, 0 when it has none there. */
	public int getPrices(int productId, int regionId) {
		// A stored price of 0 and no price at all both give 0.
		Prices prices = first(where(pricesDao, 1L, "productId", productId, "regionId", regionId));
		return prices == null ? 0 : prices.getPrice();
	}

	public ImageHashs getImageHashs(int productId) {
		// ImageHashs is keyed by productId, so the product id is its primary key.
		return imageHashsDao.queryForId(productId);
	}

	public Basket getBasket(int productId, int modId) {
		// A basket line is found by its product and modifier pair; if several rows share the pair,
		// the lowest id wins.
		return first(where(basketDao, 1L, "productId", productId, "modId", modId));
	}

	public List<Basket> getBasketAll() {
		return basketDao.queryForAll();
	}

	public void createBasket(Basket basket) {
		basketDao.create(basket);
	}

	public void updateBasket(Basket basket) {
		basketDao.update(basket);
	}

	public void deleteBasket(Basket basket) {
		basketDao.delete(basket);
	}

	public void deleteAllBasket() {
		basketDao.delete(basketDao.queryForAll());
	}

	public void createOrdersHistory(OrdersHistory ordersHistory) {
		ordersHistoryDao.create(ordersHistory);
	}

	public void createOrdersProducts(List<OrdersProducts> ordersProducts) {
		ordersProductsDao.create(ordersProducts);
	}

	public TimeTable getTimeTable(int regionId, int day) {
		// day uses the TimeTable numbering. The lowest-id row for the region and day is taken.
		return first(where(timeTableDao, 1L, "regionId", regionId, "day", day));
	}

	public List<Phone> getAllPhone() {
		return phoneDao.queryForAll();
	}

	public void createOrUpdatePhone(Phone phone) {
		// Creates the row when its id does not exist yet, as with a new Phone whose id is still 0,
		// and updates it otherwise. On create, the generated id is written back into the object.
		phoneDao.createOrUpdate(phone);
	}

	public List<Addresses> getAddressesWithRegion(int regionId) {
		return where(addressesDao, null, "regionId", regionId);
	}

	public Addresses getAddressesWithId(int id) {
		return addressesDao.queryForId(id);
	}

	public void createOrUpdateAddresses(Addresses addresses) {
		addressesDao.createOrUpdate(addresses);
	}

	public List<Restaurants> getAllShops(int regionId) {
		return where(restaurantsDao, null, "regionId", regionId);
	}
}

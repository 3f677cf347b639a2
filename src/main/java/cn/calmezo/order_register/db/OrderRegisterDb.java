/*
 * Wraps an xUtils DbUtils store, order_register.db at schema version 10, with save, find, replace
 * and delete helpers for orders, daily item statistics, users, sites, agent configs and VIP
 * customers. A single instance is created lazily and keeps the application context, which also
 * serves as the lock that every data method synchronizes on. On a schema upgrade it may set a
 * preference flag and drop the Site and UserInfo tables. It then adds missing columns to six
 * entity tables by reflection. Data methods catch exceptions, log them, and return false, null or
 * a default object instead of throwing.
 */
package cn.calmezo.order_register.db;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import cn.calmezo.order_register.util.AppUtils;
import cn.calmezo.order_register.util.Crypto;
import cn.calmezo.order_register.util.MessageUtils;
import cn.calmezo.order_register.util.PreferenceUtils;
import cn.calmezo.order_register.entities.AgentCfg;
import cn.calmezo.order_register.entities.ItemStat;
import cn.calmezo.order_register.entities.OrderInfo;
import cn.calmezo.order_register.entities.Site;
import cn.calmezo.order_register.entities.UserInfo;
import cn.calmezo.order_register.entities.VipCustomer;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 账单数据库对象
 */
public class OrderRegisterDb {

	private DbUtils dbUtils;
	private static OrderRegisterDb instance;

	/**
	 * The context passed on the first call creates the instance; contexts passed on later calls
	 * are ignored.
	 */
	public static OrderRegisterDb getInstance(Context context) {
		if (instance == null) {
			instance = new OrderRegisterDb(context);
		}
		return instance;
	}

	/**
	 * Holding the application context rather than the caller's context keeps the singleton from
	 * retaining a short-lived context. The same object is the monitor for all database access
	 * below.
	 */
	private final Context appContext;

	@SuppressWarnings("deprecation")
	private OrderRegisterDb(final Context context) {
		appContext = context.getApplicationContext();
		// When the stored schema version is below 10, DbUtils calls the listener with the old and
		// new versions.
		dbUtils = DbUtils.create(context, "order_register.db", 10, new DbUtils.DbUpgradeListener() {
			@Override
			public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
				MessageUtils.logDebug("oldVersion: " + oldVersion + ", newVersion: " + newVersion);
				// Each version-specific branch runs when the upgrade passes that version; the column
				// migration below runs on every upgrade.
				if (newVersion > oldVersion) {
					// For example, an upgrade from 2 to 10 crosses version 3 and runs the flag
					// check.
					if (oldVersion < 3 && newVersion >= 3) {
						applyVersionFlags();
					}
					if (oldVersion < 5 && newVersion >= 5) {
						// Crossing version 5 discards the Site and UserInfo rows. The migrateTable
						// calls below then find those tables missing and do nothing for them.
						try {
							if (db.tableIsExist(Site.class)) {
								db.dropTable(Site.class);
							}
							if (db.tableIsExist(UserInfo.class)) {
								db.dropTable(UserInfo.class);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}

					migrateTable(db, "ItemStat");
					migrateTable(db, "OrderInfo");
					migrateTable(db, "Site");
					migrateTable(db, "UserInfo");
					migrateTable(db, "AgentCfg");
					migrateTable(db, "VipCustomer");
				}
			}
		});
		// Turns off DbUtils transaction wrapping, so batch calls such as saveOrUpdateAll are not
		// grouped into one transaction by the library.
		dbUtils.configAllowTransaction(false);
	}

	/**
	 * Sets key_upload_net_type to true only when the installed versionName is exactly "1.3". A
	 * failed package lookup is printed and ignored.
	 */
	private void applyVersionFlags() {
		PackageManager packageManager = appContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
			String versionName = packageInfo.versionName;
			MessageUtils.logDebug("versionName: " + versionName);
			if ("1.3".equals(versionName)) {
				PreferenceUtils.getInstance(appContext).putBoolean("key_upload_net_type", true);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	// Adds a column for every entity field that the existing table lacks
	private static void migrateTable(DbUtils db, String cls) {
		MessageUtils.logDebug("updateDb." + cls);
		try {
			// The class is loaded by simple name from the entities package. The table name is that
			// package path with dots replaced by underscores, followed by the class name.
			Class<?> clz = Class.forName("cn.calmezo.order_register.entities." + cls);
			if (db.tableIsExist(clz)) {
				List<String> columnNames = new ArrayList<>();
				// The query is run only to read column names from the cursor metadata, and the
				// cursor is closed right after.
				Cursor c = db.execQuery("select * from " + "cn_calmezo_order_register_entities_" + cls);
				int count = c.getColumnCount();
				for (int i = 0; i < count; i++) {
					columnNames.add(c.getColumnName(i));
				}
				c.close();
				// getDeclaredFields covers only fields declared on the class itself, not inherited
				// ones.
				Field[] fields = clz.getDeclaredFields();
				for (Field f : fields) {
					String fieldName = f.getName();
					if ("serialVersionUID".equals(fieldName)) {
						continue;
					}
					if (!"_id".equals(fieldName)) {
						// Class.toString gives "class java.lang.String" for String and bare names
						// such as "int" for primitives. Fields of any other type, for example
						// Integer or double, get no column. A new String field "remark" yields
						// "alter table … add remark TEXT".
						String type = f.getType().toString();
						if (!columnNames.contains(fieldName)) {
							MessageUtils.logDebug("fieldName: " + fieldName + ", fieldType: " + type);
							if ("class java.lang.String".equals(type)) {
								db.execNonQuery("alter table " + "cn_calmezo_order_register_entities_" + cls + " add "
										+ fieldName + " TEXT ");
							} else if (type.equals("int") || type.equals("long") || type.equals("boolean")) {
								db.execNonQuery("alter table " + "cn_calmezo_order_register_entities_" + cls + " add "
										+ fieldName + " INTEGER ");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure stops the migration of this table only; the caller goes on to the next
			// table.
			MessageUtils.logError("update db err, " + e.getMessage());
			e.printStackTrace();
		}
	}

	public boolean saveOrder(OrderInfo order) {
		try {
			synchronized (appContext) {
				dbUtils.saveOrUpdate(order);
				return true;
			}
		} catch (Exception e) {
			MessageUtils.logError("save orders err." + e.getMessage());
		}
		return false;
	}

	public List<OrderInfo> findOrders(String uid) {
		try {
			synchronized (appContext) {
				// Matches rows owned by either uid or the stored key_target_id, so records of both
				// owners are returned.
				return dbUtils.findAll(Selector.from(OrderInfo.class)
						.where("uid", "in", new String[] { uid,
								PreferenceUtils.getInstance(appContext).getString("key_target_id") }));
			}
		} catch (Exception e) {
			MessageUtils.logError("get orders err, " + e.getMessage());
		}
		return null;
	}

	public List<OrderInfo> findOrdersLimit(String uid, int limit) {
		try {
			synchronized (appContext) {
				// Caps the number of rows returned. No ordering is given, so the database decides
				// which rows those are.
				return dbUtils.findAll(Selector.from(OrderInfo.class)
						.where("uid", "in", new String[] { uid,
								PreferenceUtils.getInstance(appContext).getString("key_target_id") })
						.limit(limit));
			}
		} catch (Exception e) {
			MessageUtils.logError("get orders err, " + e.getMessage());
		}
		return null;
	}

	public List<ItemStat> findItemStats(String uid) {
		try {
			synchronized (appContext) {
				return dbUtils.findAll(Selector.from(ItemStat.class)
						.where("uid", "in", new String[] { uid,
								PreferenceUtils.getInstance(appContext).getString("key_target_id") }));
			}
		} catch (Exception e) {
			MessageUtils.logError("get item stat err, " + e.getMessage());
		}
		return null;
	}
	
	public ItemStat getOrCreateItemStat(String date, String uid) {
		ItemStat itemStat = null;
		try {
			synchronized (appContext) {
				// If no row exists for that date, a new ItemStat with zero counts is returned
				// without being saved; callers persist it through saveItemStat. On an exception
				// the result is null.
				itemStat = dbUtils.findFirst(Selector.from(ItemStat.class).where("uid", "in",
						new String[] { uid, PreferenceUtils.getInstance(appContext).getString("key_target_id") })
						.and("date", "=", date));
				if (itemStat == null) {
					itemStat = new ItemStat(uid, date, 0, 0);
				}
			}
		} catch (Exception e) {
			MessageUtils.logError("get item stat err, " + e.getMessage());
		}
		return itemStat;
	}
	
	public ItemStat findItemStatBeforeToday(String uid) {
		ItemStat itemStat = null;
		try {
			synchronized (appContext) {
				// orderBy with true sorts by date descending, so findFirst returns the latest stat
				// dated before the current date.
				itemStat = dbUtils.findFirst(Selector.from(ItemStat.class).where("uid", "in",
						new String[] { uid, PreferenceUtils.getInstance(appContext).getString("key_target_id") })
						.and("date", "<", AppUtils.getCurrentDate()).orderBy("date", true));
			}
		} catch (Exception e) {
			MessageUtils.logError("getBeforeTodayItemStat, " + e.getMessage());
		}
		return itemStat;
	}
	
	public boolean saveItemStat(ItemStat itemStat) {
		try {
			synchronized (appContext) {
				dbUtils.saveOrUpdate(itemStat);
			}
		} catch (Exception e) {
			MessageUtils.logError("save itemStat err." + e.getMessage());
			return false;
		}
		return true;
	}

	public void deleteOrders(List<OrderInfo> orders) {
		try {
			synchronized (appContext) {
				dbUtils.deleteAll(orders);
			}
		} catch (Exception e) {
			MessageUtils.logError("delete orders err." + e.getMessage());
		}
	}
	
	/**
	 * Returns true if any order refers to this image URL, whichever owner the order has.
	 */
	public boolean existsOrderWithAvatar(String imgUrl) {
		try {
			synchronized (appContext) {
				OrderInfo orderInfo = dbUtils
						.findFirst(Selector.from(OrderInfo.class).where("avatarImgUrl", "=", imgUrl));
				return orderInfo != null;
			}
		} catch (Exception e) {
			MessageUtils.logError("existsOrderUseAvatarImg err, " + e.getMessage());
		}
		return false;
	}
	
	public boolean saveUserWithEncryptedPwd(UserInfo user) {
		String pwd = null;
		try {
			synchronized (appContext) {
				// The plain password is kept so it can be put back after the encrypted copy is
				// written. The stored row holds ciphertext, while the caller's object holds plain
				// text again once the method returns.
				pwd = user.getPwd().substring(0);
				user.setPwd(Crypto.encrypt(pwd));
				dbUtils.saveOrUpdate(user);
				user.setPwd(pwd);
				return true;
			}
		} catch (Exception e) {
			// Puts the plain password back on the object when encryption or saving fails.
			user.setPwd(pwd);
			MessageUtils.logError("save user err." + e.getMessage());
		}
		return false;
	}
	
	public UserInfo getUserByAccount(String account) {
		UserInfo user = null;
		try {
			synchronized (appContext) {
				user = dbUtils.findFirst(Selector.from(UserInfo.class).where("account", "=", account));
				if (user != null) {
					// Reverses the encryption done in saveUserWithEncryptedPwd. If decryption
					// throws, the method returns null rather than a half-read user.
					user.setPwd(Crypto.decrypt(user.getPwd()));
				}
			}
		} catch (Exception e) {
			MessageUtils.logError("get UserInfo err, " + e.getMessage());
			user = null;
		}
		return user;
	}

	public boolean saveSite(Site site) {
		try {
			synchronized (appContext) {
				dbUtils.saveOrUpdate(site);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessageUtils.logError("save site err." + e.getMessage());
		}
		return false;
	}

	public boolean saveSites(List<Site> sites) {
		try {
			synchronized (appContext) {
				dbUtils.saveOrUpdateAll(sites);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			MessageUtils.logError("save sites err." + e.getMessage());
		}
		return false;
	}
	
	public Site getSiteById(String siteId) {
		Site site = null;
		try {
			synchronized (appContext) {
				site = dbUtils.findFirst(Selector.from(Site.class).where("id", "=", siteId));
			}
		} catch (Exception e) {
			MessageUtils.logError("get UserInfo err, " + e.getMessage());
		}
		return site;
	}
	
	public List<Site> getSitesByLeader(String leaderId) {
		List<Site> sites = null;
		try {
			synchronized (appContext) {
				// Sorted by createTime ascending, since the orderBy call gives no descending flag.
				sites = dbUtils.findAll(Selector.from(Site.class).where("leaderId", "=", leaderId).orderBy("createTime"));
			}
		} catch (Exception e) {
			MessageUtils.logError("get getSites err, " + e.getMessage());
		}
		return sites;
	}
	
	
	// ====================================================================================
	// UserInfo Database Method
	// ====================================================================================
	public boolean saveUserInfo(UserInfo user) {
		try {
			synchronized (appContext) {
				dbUtils.saveOrUpdate(user);
				return true;
			}
		} catch (Exception e) {
			MessageUtils.logError("save UserInfo err." + e.getMessage());
		}
		return false;
	}
	
	public boolean deleteUserInfo(UserInfo user) {
		try {
			synchronized (appContext) {
				dbUtils.delete(user);
				return true;
			}
		} catch (Exception e) {
			MessageUtils.logError("delete UserInfo err." + e.getMessage());
		}
		return false;
	}

	public boolean replaceUsers(List<UserInfo> users) {
		try {
			synchronized (appContext) {
				if (users != null && !users.isEmpty()) {
					// Deletes every user of the first user's site, then saves the whole list. This
					// fits a list that all belongs to one site. A null or empty list deletes
					// nothing.
					dbUtils.delete(UserInfo.class, WhereBuilder.b("siteId", "=", users.get(0).getSiteId()));
				}
				dbUtils.saveOrUpdateAll(users);
				return true;
			}
		} catch (Exception e) {
			MessageUtils.logError("save UserInfo err." + e.getMessage());
		}
		return false;
	}
	
	public List<UserInfo> getUsersBySite(String siteId) {
		List<UserInfo> users = null;
		try {
			synchronized (appContext) {
				users = dbUtils.findAll(Selector.from(UserInfo.class).where("siteId", "=", siteId).orderBy("createTime"));
			}
		} catch (Exception e) {
			MessageUtils.logError("get getSites err, " + e.getMessage());
		}
		return users;
	}

	// ====================================================================================
	// AgentCfg Database Method
	// ====================================================================================
	public boolean deleteAgentCfg(AgentCfg agentCfg) {
		try {
			synchronized (appContext) {
				dbUtils.delete(agentCfg);
				return true;
			}
		} catch (Exception e) {
			MessageUtils.logError("delete Agent err." + e.getMessage());
		}
		return false;
	}

	public boolean saveAgentCfg(AgentCfg agentCfg) {
		try {
			synchronized (appContext) {
				dbUtils.saveOrUpdate(agentCfg);
				return true;
			}
		} catch (Exception e) {
			MessageUtils.logError("update Agent err." + e.getMessage());
		}
		return false;
	}

	public boolean replaceAgentCfgs(List<AgentCfg> agentCfgs, String siteId) {
		try {
			synchronized (appContext) {
				if (agentCfgs != null && !agentCfgs.isEmpty()) {
					// The rows to delete are chosen by the siteId argument, not by the list
					// contents. An empty list leaves the existing rows untouched.
					dbUtils.delete(AgentCfg.class, WhereBuilder.b("siteId", "=", siteId));
				}
				dbUtils.saveOrUpdateAll(agentCfgs);
				return true;
			}
		} catch (Exception e) {
			MessageUtils.logError("save AgentCfgs err." + e.getMessage());
		}
		return false;
	}
	
	public List<AgentCfg> getAgentCfgsBySite(String siteId) {
		List<AgentCfg> agentCfgs = null;
		try {
			synchronized (appContext) {
				agentCfgs = dbUtils.findAll(Selector.from(AgentCfg.class).where("siteId", "=", siteId).orderBy("createTime"));
			}
		} catch (Exception e) {
			MessageUtils.logError("get AgentList err, " + e.getMessage());
		}
		return agentCfgs;
	}

	// ====================================================================================
	// VipCustomer Database Method
	// ====================================================================================
	public List<VipCustomer> searchVipCustomers(String search, String siteId) {
		List<VipCustomer> res = null;
		try {
			synchronized (appContext) {
				// The term is passed to LIKE as given, so the caller must add any % wildcards, for
				// example "%138%". The conditions read as siteId = ? AND (name OR tel OR idNum OR
				// remarks LIKE ?).
				res = dbUtils.findAll(
						Selector.from(VipCustomer.class).where("siteId", "=", siteId).and(WhereBuilder
								.b("name", "like", search).or("tel", "like", search)
								.or("idNum", "like", search).or("remarks", "like", search))
								.orderBy("createTime"));
			}
		} catch (Exception e) {
			MessageUtils.logError("get getVipList err, " + e.getMessage());
		}
		return res;
	}
	
	public List<VipCustomer> getVipCustomersBySite(String siteId) {
		List<VipCustomer> res = null;
		try {
			synchronized (appContext) {
				res = dbUtils.findAll(
						Selector.from(VipCustomer.class).where("siteId", "=", siteId).orderBy("createTime"));
			}
		} catch (Exception e) {
			MessageUtils.logError("get getVipList err, " + e.getMessage());
		}
		return res;
	}

	public boolean saveVipCustomer(VipCustomer targetCustomer) {
		try {
			synchronized (appContext) {
				dbUtils.saveOrUpdate(targetCustomer);
				return true;
			}
		} catch (Exception e) {
			MessageUtils.logError("save VipCustomer err." + e.getMessage());
		}
		return false;
	}

	public boolean replaceVipCustomers(List<VipCustomer> vipCustomers) {
		try {
			synchronized (appContext) {
				// As in replaceUsers, the first customer's siteId decides which existing rows are
				// cleared before the list is saved.
				if (vipCustomers != null && !vipCustomers.isEmpty()) {
					dbUtils.delete(VipCustomer.class,
							WhereBuilder.b("siteId", "=", vipCustomers.get(0).getSiteId()));
				}
				dbUtils.saveOrUpdateAll(vipCustomers);
				return true;
			}
		} catch (Exception e) {
			MessageUtils.logError("saveOrUpdateVipList err." + e.getMessage());
		}
		return false;
	}

	public boolean deleteVipCustomerById(String id) {
		try {
			synchronized (appContext) {
				// Deletes rows by their id field and returns true even when no row matched.
				dbUtils.delete(VipCustomer.class, WhereBuilder.b("id", "=", id));
				return true;
			}
		} catch (Exception e) {
			MessageUtils.logError("deleteVipById err." + e.getMessage());
		}
		return false;
	}

}

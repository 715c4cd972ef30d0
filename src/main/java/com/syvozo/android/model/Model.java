package com.syvozo.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.login.LoginManager;
import com.syvozo.android.TbxApplication;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.db.DbAgent;
import com.syvozo.android.event.TBXEvent;
import com.syvozo.android.model.interfaces.IGenre;
import com.syvozo.android.model.interfaces.ISearchResults;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.net.DownloadManager;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.stats.Stats;
import com.syvozo.android.utils.Logger;
import com.syvozo.api.Book;
import com.syvozo.api.BookAdditionalData;
import com.syvozo.api.BookAdditionalDataResponse;
import com.syvozo.api.BooksSearchResults;
import com.syvozo.api.ClientSettings;
import com.syvozo.api.Consumption;
import com.syvozo.api.ErrRec;
import com.syvozo.api.Genre;
import com.syvozo.api.LibraryUpdate;
import com.syvozo.api.PostLibraryResponse;
import com.syvozo.api.Shelf;
import com.syvozo.api.User;
import com.syvozo.common.SC_CODES;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public enum Model {
	API;

	public static class AuthenticationTypes {

		public static int AuthTypeNormal = 0;
		public static int AuthTypeFacebook = 1;
		public static int AuthtypeOneTimeToken = 2;

		// any auth type from 3 up is a library login
		public static boolean isLibrary(int authType) {
			return authType >= 3;
		}
	}

	private final static String TAG = "->ModelAPI";

	private final static int FLUSH_TIMER = 60 * 1000;
	private final static int FLUSH_WEBVIEW_TIMER = 500;
	private final static int STORE_REPLY_TIMEOUT = 65 * 1000;
	private static int flushTimer = FLUSH_TIMER;
	private static final LibraryManager libManager = LibraryManager.getInstance();

	public static ClientSettings clientSettings = ClientSettings.defaultSettings();
	public static DownloadManager downloadManager = new DownloadManager(10);

	private Timer timer = new Timer();
	public Book currentlyOpenedBook = null;

	// LIFE CYCLE
	public void init() {
		ApiAgent.initialize();
		UserAgent.initialize();
		Logger.i(TAG, "init folders if required");
		createIfRequired(TbxApplication.getAppPath("content/"));
		createIfRequired(TbxApplication.getAppPath("covers/"));
		createIfRequired(TbxApplication.getAppPath("tmp/"));

		if (TbxApplication.isOnline()) {
			ApiAgent.getClientSettings(new ApiAgent.ApiListener() {

				@Override
				public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
					super.onSuccess(task, response, requestedAt);
					clientSettings = ClientSettings.fromJson(response);
					if (clientSettings != null) {
						// store to preferences
						clientSettings.saveToPreferences();
					} else {
						clientSettings = ClientSettings.defaultSettings();
					}
				}

				@Override
				public void onError(HttpTask task, ErrRec error, long requestedAt) {
					super.onError(task, error, requestedAt);
				}
			});
		}
	}

	private void createIfRequired(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public void bookOpened(Long contentId) {
		if (contentId != null && libManager.getBook(contentId) != null) {
			currentlyOpenedBook = libManager.getBook(contentId);
			LocalStorageManager.currentBookId = contentId;
			ConsumptionManager.getInstance().currentBookPrice = currentlyOpenedBook.price_usd;
			ConsumptionManager.getInstance().bookOpened();
		}
	}

	private User getUserWithEmail(String email) {
		if (email != null && !email.isEmpty()) {
			return LocalStorageManager.getUserWithEmail(email);
		}
		return null;
	}

	public String getUserEmail() {
		return LocalStorageManager.getUserEmail();
	}

	public String getUserCardNumber() {
		return LocalStorageManager.getUserCardNumber();
	}

	public String getUserLibraryCode() {
		return LocalStorageManager.getUserLibraryCode();
	}

	private User getUserWithCardNumber(String cardNumber) {
		if (cardNumber != null && !cardNumber.isEmpty()) {
			return LocalStorageManager.getUserWithCardNumber(cardNumber);
		}
		return null;
	}

	public void loadUser() {
		final User user = loggedInUser();
		UserAgent.user = user;
		handleLoginData(null, RequestTypeEnum.RTAutoLogin);
		ApiAgent.autoLogin(user.user_id, DeviceUuidFactory.getDeviceUuid(), user.user_key,
				new ApiAgent.ApiListener() {

					@Override
					public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
						super.onSuccess(task, response, requestedAt);
						User user = this.fromJson(response, User.class);
						updateUserDataAfterLogin(user);
					}

					@Override
					public void onError(HttpTask task, ErrRec error, long requestedAt) {
						super.onError(task, error, requestedAt);
					}
				});

	}

	public boolean hasLoggedInUser() {
		return loggedInUser() != null && loggedInUser().user_id != null && loggedInUser().user_id.longValue() != 0;
	}

	private enum RequestTypeEnum {
		RTSignUp,
		RTFirstTimeLogin,
		RTRecurringLogin,
		RTAutoLogin
	}

	private void loginRecurringUser(final User user, final String password, final String auth_token, final int authType) {
		// update the user data, it may have come as a facebook response or from the store (email, password)
		UserAgent.updateFromResponse(user);

		if (TbxApplication.isOnline()) {
			// check the user login data and get the user token
			// the user token may change from user to user
			ApiAgent.recurringLogin(user, password, auth_token, DeviceUuidFactory.getDeviceUuid(), UserAgent.user
					.user_key, authType,
				new ApiAgent.ApiListener() {

					@Override
					public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
						super.onSuccess(task, response, requestedAt);
						User userIn = this.fromJson(response, User.class);
						userIn.email = user.email;
						// Keep a hash of the password for the offline login:
						userIn.password = passwordHash(password, null);
						handleLoginData(userIn, RequestTypeEnum.RTRecurringLogin);
						Stats.reportEvent("User", "Login", user.email, 1);
					}

					@Override
					public void onError(HttpTask task, ErrRec error, long requestedAt) {
						super.onError(task, error, requestedAt);
						int errorCode = error.errCode;
						if (authType == AuthenticationTypes.AuthTypeFacebook) { // facebook user
							if (errorCode == SC_CODES.SIGNUP_NO_PASSWORD) {
								TbxApplication.postMessage(TbxMessage.FacebookLoginEnterPassword, error.errMsg);
							} else {
								TbxApplication.postMessage(TbxMessage.RegistrationError, error.errMsg);
							}
							Logger.e(TAG, "facebook login error loginRecurringUser.onError");
							LoginManager.getInstance().logOut();
						} else if (AuthenticationTypes.isLibrary(authType)) {
							if (errorCode == SC_CODES.LOGIN_LIBRARY_INCORRECT_CARD_NUMBER_OR_PIN) {
								TbxApplication.postMessage(TbxMessage.RegistrationError,
										"Incorrect pin or card number");
							} else {
								TbxApplication.postMessage(TbxMessage.RegistrationError, error.errMsg);
							}
						} else {

							if (errorCode == SC_CODES.LOGIN_INCORRECT_PASSWORD || errorCode == SC_CODES.UNKNOWN_EMAIL_ADDRESS) {
								TbxApplication.postMessage(TbxMessage.RegistrationError,
										"Incorrect email address and/or password");
							} else {
								TbxApplication.postMessage(TbxMessage.RegistrationError, error.errMsg);
							}
						}
					}
				});
		} else {

			// offline: verify against the stored hash of the password
			if (user.password != null && user.password.equals(passwordHash(password, user.password))) {
				handleLoginData(user, RequestTypeEnum.RTRecurringLogin);
			} else {
				TbxApplication.postMessage(TbxMessage.RegistrationError, "Incorrect password");
			}
		}
	}

	public void autoLogIn() {
		User userData = loggedInUser();

		if (userData != null) {
			UserAgent.setUser(userData);
			if (TbxApplication.isOnline()) {
				// check the user login data and get the user token
				// the user token may change from user to user
				ApiAgent.autoLogin(UserAgent.user.user_id, DeviceUuidFactory.getDeviceUuid(),
						UserAgent.user.user_key, new ApiAgent.ApiListener() {

							@Override
							public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
								super.onSuccess(task, response, requestedAt);
								User userIn = this.fromJson(response, User.class);
								handleLoginData(userIn, RequestTypeEnum.RTAutoLogin);
							}
						});
			} else {
				handleLoginData(null, RequestTypeEnum.RTAutoLogin);
			}

		} else {
			TbxApplication.postMessage(TbxMessage.ShowRegistration, null);
		}

	}

	private void loginFirstTimeUser(final String email, final String password, String auth_token,
			final int authType) {

		// If there are users in the database delete them - only one user at a time is allowed.
		if (LocalStorageManager.hasUsers()) {
			LocalStorageManager.clearDatabase();
		}

		ApiAgent.firstTimeLogin(email, password, auth_token, DeviceUuidFactory.getDeviceUuid(), Build.BRAND + " " + Build.MODEL, authType,
				new ApiAgent.ApiListener() {

					@Override
					public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
						super.onSuccess(task, response, requestedAt);
						User user = this.fromJson(response, User.class);
						if (AuthenticationTypes.isLibrary(authType)) {
							user.card_number = email;
						} else {
							user.email = email;
						}
						// Keep a hash of the password for the offline login:
						user.password = passwordHash(password, null);
						handleLoginData(user, RequestTypeEnum.RTFirstTimeLogin);
						Stats.reportEvent("User", "First Login", user.email, 1);
					}

					@Override
					public void onError(HttpTask task, ErrRec error, long requestedAt) {
						super.onError(task, error, requestedAt);
						int errorCode = error.errCode;
						if (authType == AuthenticationTypes.AuthTypeFacebook) { // facebook user
							if (errorCode == SC_CODES.SIGNUP_NO_PASSWORD) {
								TbxApplication.postMessage(TbxMessage.FacebookLoginEnterPassword, error.errMsg);
								Stats.reportEvent("User", "Signup Failed - " + error.errMsg,
										email, 1);
							} else {
								TbxApplication.postMessage(TbxMessage.RegistrationError, "Facebook error: "
										+ error.errMsg);
								Stats.reportEvent("User", "Facebook Signup Failed - " + error.errMsg,
										email, 1);
							}
							Logger.e(TAG, "facebook login error loginFirstTimeUser.onError");
							LoginManager.getInstance().logOut();
						} else if (AuthenticationTypes.isLibrary(authType)) {
							if (errorCode == SC_CODES.LOGIN_LIBRARY_INCORRECT_CARD_NUMBER_OR_PIN) {
								TbxApplication.postMessage(TbxMessage.RegistrationError,
										"Incorrect pin or card number");
								Stats.reportEvent("User", "WLS Login Failed - Incorrect pin or card number",
										email, 1);
							} else {
								TbxApplication.postMessage(TbxMessage.RegistrationError, error.errMsg);
								Stats.reportEvent("User", "WLS Login Failed - " + error.errMsg,
										email, 1);
							}
						} else {

							if (errorCode == SC_CODES.LOGIN_INCORRECT_PASSWORD || errorCode == SC_CODES.UNKNOWN_EMAIL_ADDRESS) {
								TbxApplication.postMessage(TbxMessage.RegistrationError,
										"Incorrect email address and/or password");
								Stats.reportEvent("User", "Login Failed - Incorrect email address and/or password",
										email, 1);
							} else {
								TbxApplication.postMessage(TbxMessage.RegistrationError, error.errMsg);
								Stats.reportEvent("User", "Login Failed - " + error.errMsg,
										email, 1);
							}
						}
					}
				});

	}

	private void updateLoggedInUser(String mail) {
		// Store the email of the logged in user in the preferences
		SharedPreferences prefs = DbAgent.getContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// If we are logging out, remove the user, otherwise insert
		if (mail == "") {
			editor.remove("logged_in_user");
		} else {
			editor.putString("logged_in_user", mail);
		}
		editor.commit();
	}

	private User loggedInUser() {
		SharedPreferences prefs = DbAgent.getContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
		String activeUserEmail = prefs.getString("logged_in_user", "");

		// Check if a user is logged in
		return getUserWithEmail(activeUserEmail);
	}

	/*
	 * Only a salted hash of the password is kept, as "salt:hash" in Base64: a new salt when stored
	 * is null, else the salt of stored, so that the same password gives stored again. Null for a
	 * null password or a stored text of another form.
	 */
	private static String passwordHash(String password, String stored) {
		if (password == null) {
			return null;
		}
		try {
			byte[] salt = new byte[16];
			if (stored == null) {
				new SecureRandom().nextBytes(salt);
			} else {
				salt = Base64.decode(stored.split(":")[0], Base64.NO_WRAP);
			}
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 160)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	private void userFirstTimeLoggedIn(User user) {
		UserAgent.updateFromResponse(user);
		updateLoggedInUser(user.email);
		LocalStorageManager.addUser(user);
	}

	private void recurringUserLoggedIn(User user) {
		LocalStorageManager.updateUserData(user, null);
		updateLoggedInUser(UserAgent.user.email);
	}

	private void handleSignUpData(User reply) {
		// user signup is basicaly first time login, just on different server url, so reuse flow from usual
		// first login
		loginFirstTimeUser(reply.email, reply.password, null, AuthenticationTypes.AuthTypeNormal);
	}

	private void handleFirstTimeLoginData(User user) {
		userFirstTimeLoggedIn(user);
		TbxApplication.postMessage(TbxMessage.LibraryLoading, null);
		libManager.initLibrary();
		getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryNewDevice);
	}

	private void handleRecurringData(User user) {
		recurringUserLoggedIn(user);
		getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryNewSession);
	}

	private void handleAutoLoginData() {
		getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryNewSession);
	}

	/*
	 * Gets user library from server. Requests might be one of two different types, depending on user login status
	 * information received. GetLibraryNewDevice indicates that a new user is using the current device, while
	 * GetLibraryNewSession is used for initiating a new session for the currently logged in user
	 */
	public void getLibraryFromServer(final ApiAgent.GetLibraryRequestType requestType) {
		loadShelvesFromDatabase();
		if (TbxApplication.isOnline()) {
			sendLocalLibraryChanges(new ApiAgent.ApiListener() {

				@Override
				public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
					super.onSuccess(task, response, requestedAt);
					ApiAgent.getLibraryUpdate(UserAgent.user.user_key, requestType,
						new ApiAgent.ApiListener() {

							@Override
							public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
								super.onSuccess(task, response, requestedAt);
								LibraryUpdate libUpdate = this.fromJson(response, LibraryUpdate.class);
								libManager.updateLibraryWithServerData(libUpdate);
								loadShelvesFromDatabase();
								getBooksAdditionalData();
							}

							@Override
							public void onError(HttpTask task, ErrRec error, long requestedAt) {
								super.onError(task, error, requestedAt);
								// if we are trying to get library for a user from the new device and for some
								// reason get an error, we can not allow the user to continue, so send a login
								// error message
								if (requestType.equals(ApiAgent.GetLibraryRequestType.GetLibraryNewDevice)) {
									newDeviceLibraryFailed(error);
								} else {
									loadShelvesFromDatabase();
								}
							}
						});
				}

				@Override
				public void onError(HttpTask task, ErrRec error, long requestedAt) {
					// the local changes were not taken (logged where they were sent), so the library
					// is not fetched over them; a new device can't go on without it, as when the fetch fails
					if (requestType.equals(ApiAgent.GetLibraryRequestType.GetLibraryNewDevice)) {
						newDeviceLibraryFailed(error);
					}
				}

			});
		}
	}

	/*
	 * A new device can't go on without the user's library: the login fails and the user is removed.
	 */
	private void newDeviceLibraryFailed(ErrRec error) {
		TbxApplication.postMessage(TbxMessage.RegistrationError,
				"There has been an error getting your library. Please check your internet connection and try to login again. Error: "
						+ error.errCode);
		LocalStorageManager.deleteUser(UserAgent.user.user_id);
	}

	public void loadShelvesFromDatabase() {
		libManager.loadShelvesFromDatabase();
		TbxApplication.postMessage(TbxMessage.LibraryLoaded, null);
		downloadMissingBooksAndCovers();
	}

	private void downloadMissingBooksAndCovers() {
		downloadManager.downloadIfNeeded(libManager.mUserBooks);
	}

	/*
	 * sends local library changes to server and restarts the flush timer; the listener learns of
	 * the result, or gets an error when there is no user to send them for
	 */
	private void sendLocalLibraryChanges(final ApiAgent.ApiListener listener) {
		resetTimer();
		if (TbxApplication.isOnline() && UserAgent.user != null && UserAgent.user.user_id != null
				&& UserAgent.user.user_id.longValue() != 0) {
			LibraryUpdate postData = LibraryManager.getInstance().getLibraryChangesForServer();
			if (postData != null) {
				ApiAgent.postLibraryUpdate(UserAgent.user.user_key, postData,
					new ApiAgent.ApiListener() {

						@Override
						public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
							super.onSuccess(task, response, requestedAt);
							PostLibraryResponse reply = this.fromJson(response, PostLibraryResponse.class);
							libManager.updateShelvesIds(reply);
							if(listener != null){
								listener.onSuccess(null, null, 0);
							}
						}

						@Override
						public void onError(HttpTask task, ErrRec error, long requestedAt) {
							super.onError(task, error, requestedAt);
							if (listener != null) {
								listener.onError(task, error, requestedAt);
							}
						}

					});
			}else{
				if (listener != null) {
					listener.onSuccess(null, null, 0);
				}
			}
		} else if (listener != null) {
			listener.onError(null, new ErrRec(), 0);
		}
	}

	// API AGENT SIDE
	private void handleLoginData(User data, RequestTypeEnum requestType) {
		if (requestType == RequestTypeEnum.RTRecurringLogin || requestType == RequestTypeEnum.RTAutoLogin) {
			updateUserDataAfterLogin(data);
		}

		switch (requestType) {
			case RTSignUp:
				handleSignUpData(data);
				break;
			case RTFirstTimeLogin:
				handleFirstTimeLoginData(data);
				break;
			case RTRecurringLogin:
				handleRecurringData(data);
				break;
			case RTAutoLogin:
				handleAutoLoginData();
				break;
		}
	}

	private void updateUserDataAfterLogin(User user) {
		if (user != null) {
			UserAgent.updateFromResponse(user);
			LocalStorageManager.updateUserData(user, null);
		}
	}

	public void forgotPassword(String email) {
		ApiAgent.forgotPassword(email, new ApiAgent.ApiListener() {

			@Override
			public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
				super.onSuccess(task, response, requestedAt);
				TbxApplication.postMessage(TbxMessage.PasswordResetOK, null);
			}

			@Override
			public void onError(HttpTask task, ErrRec error, long requestedAt) {
				super.onError(task, error, requestedAt);
				TbxApplication.postMessage(TbxMessage.PasswordResetFail, error.errMsg);
			}
		});
	}

	public void signup(final String email, final String pwd, final String nickname) {
		ApiAgent.signup(email, pwd, nickname, new ApiAgent.ApiListener() {

			@Override
			public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
				super.onSuccess(task, response, requestedAt);
				User data = this.fromJson(response, User.class);
				data.email = email;
				// Keep the password and the nickname:
				data.password = pwd;
				data.nick_name = nickname;
				handleLoginData(data, RequestTypeEnum.RTSignUp);
				Stats.reportEvent("User", "Signup", email, 1);
			}

			@Override
			public void onError(HttpTask task, ErrRec error, long requestedAt) {
				super.onError(task, error, requestedAt);
				TbxApplication.postMessage(TbxMessage.RegistrationError, error.errMsg);
				Stats.reportEvent("User", "Signup Failed - " + error.errMsg,
                        email, 1);
			}
		});
	}

	/*
	 * user login information in this context will be used for register first time and recurring users;
	 * for library logins the email argument holds the card number
	 */
	public void register(String email, final String pwd, final int authType) {
		User user;
		if (AuthenticationTypes.isLibrary(authType)) {
			user = getUserWithCardNumber(email);
		} else {
			user = getUserWithEmail(email);
		}

		if (user != null) {
			// we have this user on the device already
			loginRecurringUser(user, pwd, null, authType);
		} else {
			// this user is not on the device yet - check if the device is online
			if (TbxApplication.isOnline()) {
				loginFirstTimeUser(email, pwd, null, authType);
			} else {
				TbxApplication.postMessage(TbxMessage.RegistrationError, "You have to be online in order to"
						+ " login with a new user");
			}
		}

	}

	public void facebookLogin(final String email, String pwd, String fbToken) {
		final User user = getUserWithEmail(email);
		if (user != null) {
			// user is locally available - check with server
			loginRecurringUser(user, pwd, fbToken, AuthenticationTypes.AuthTypeFacebook);
		} else {
			loginFirstTimeUser(email, pwd, fbToken, AuthenticationTypes.AuthTypeFacebook);
		}
	}

	public boolean logout() {
		boolean result = false;
		if (UserAgent.user != null && UserAgent.user.user_id.longValue() != 0) {
			if (TbxApplication.isOnline()) {
				// ask the server to forget us
				ApiAgent.logout(UserAgent.user.user_id, DeviceUuidFactory.getDeviceUuid(),
                        UserAgent.user.user_key, new ApiAgent.ApiListener());
			}

			downloadManager.stopAndClean();
			// the next user's books are loaded with the next user's library
			libManager.mUserBooks.clear();

			// and clean up:
			userLoggedOut();

			result = true;
		}
		return result;
	}

	private void userLoggedOut() {
		// if the user has logged out, erase the user id and the email.
		UserAgent.user.user_id = 0L;
		UserAgent.user.email = "";

		updateLoggedInUser("");
	}

	public User getUserDetails() {
		return UserAgent.user;
	}

	public String updateUserNickname(final String nickName) {

		// first update locally
		UserAgent.user.nick_name = nickName;
		// no password for now.
		User tempUser = new User();
		tempUser.nick_name = nickName;
		LocalStorageManager.updateUserData(tempUser, null);

		final StringBuffer errorMsg = new StringBuffer();

		ApiAgent.setProfile(null, null, UserAgent.user.nick_name, UserAgent.user.user_key,
			new ApiAgent.ApiListener() {

				@Override
				public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
					super.onSuccess(task, response, requestedAt);
					User user = this.fromJson(response, User.class);
					if (!user.nick_name.equals(UserAgent.user.nick_name)) {
						errorMsg.append("Nich name was not updated. Please try again later");
					}
				}

				@Override
				public void onError(HttpTask task, ErrRec error, long requestedAt) {
					super.onError(task, error, requestedAt);
					errorMsg.append(error.errMsg);
				}
			});

		return errorMsg.toString();
	}

	public Shelf createShelf(String shelfName, String shelfDescription, int color) {
		return libManager.createShelf(shelfName, shelfDescription, color);
	}

	public boolean deleteShelf(int position) {
		return libManager.deleteShelf(position);
	}

	/*
	 * should be called when creating/editing a user shelf
	 */
	public void updateShelf(Shelf userShelf, String name, String desription, int color, boolean share) {
		libManager.updateShelf(userShelf, name, desription, color, share);
	}

	/*
	 * moves a shelf and distributes the others
	 */
	public boolean moveShelf(int from, int to) {
		return libManager.moveShelf(from, to);
	}

	/**
	 * @param sourceShelf shelf of origin
	 * @param indexAtSource index on the source shelf
	 * @param destShelf shelf of destination
	 * @param indexAtDest index on the destination shelf
	 */
	public void moveOrCopyItem(Shelf sourceShelf, int indexAtSource, Shelf destShelf, int indexAtDest) {
		libManager.moveOrCopyItem(sourceShelf, indexAtSource, destShelf, indexAtDest);
	}

	/*
	 * removes shelf item from a shelf.
	 */
	public boolean removeShelfItem(Shelf shelf, int position) {
		return libManager.removeShelfItem(shelf, position);
	}

	public int getShelfCount() {
		return libManager.getShelfCount();
	}

	public Shelf getShelf(int position) {
		return libManager.getShelf(position);
	}

	public Shelf getShelf(Long id) {
		return libManager.getShelf(id);
	}

	public Book getUserContent(Long contentID) {
		return libManager.getBook(contentID);
	}

	public void registerContentToUser(final Book c, boolean isNew) {
		libManager.registerContentToUser(c, isNew);
		downloadMissingBooksAndCovers();
	}

	/*
	 * follows the shelf on the server, then fetches the library, which stores it with its books
	 */
	public void registerExternalShelfToUser(Shelf shelf) {
		libManager.registerExternalShelfToUser(shelf);
		ApiAgent.followShelf(shelf.shelf_id, UserAgent.user.user_key, new ApiAgent.ApiListener() {
			@Override
			public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
				super.onSuccess(task, response, requestedAt);
				// on the main thread, as the other callers fetch it: the shelves screen reads the
				// shelves there while the fetch first reloads them from the database
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryActiveSession);
					}
				});
			}
		});
	}

	/*
	 * fetches bookmarks and book settings from the server
	 */
	public void getBooksAdditionalData() {
		ApiAgent.getBooksAdditionalData(UserAgent.user.user_key, new ApiAgent.ApiListener() {

			@Override
			public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
				super.onSuccess(task, response, requestedAt);
				BookAdditionalDataResponse data = this.fromJson(response, BookAdditionalDataResponse.class);
				LocalStorageManager.updateBooksAdditionalData(data);
			}
		});

	}

	/*
	 * sends bookmarks and settings of the currently opened book to the server
	 */
	public void postBookAdditionalData() {
		final BookAdditionalData data = new BookAdditionalData();
		data.bookmarks = LocalStorageManager.getBookmarksForServer();
		ContentValues cv = LocalStorageManager.loadBookSettingsFromDB(currentlyOpenedBook.book_id.toString());
		data.font_size = cv.getAsDouble("font_size");
		data.chapter_weights = cv.getAsString("weigth_str");
		data.reading_position = cv.getAsString("read_pos_str");
		data.book_id = cv.getAsLong("book_id");
		data.user_id = cv.getAsLong("user_id");

		ApiAgent.postBookAdditionalData(UserAgent.user.user_key, data, new ApiAgent.ApiListener() {

			@Override
			public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
				super.onSuccess(task, response, requestedAt);
				BookAdditionalData reply = this.fromJson(response, BookAdditionalData.class);
				LocalStorageManager.updateBookAdditionalData(reply);
			}
		});
	}

	/*
	 * The store calls below wait for the server's answer, so they run off the main thread (except
	 * getShelfGenres, which the drawer calls on its first opening); each gives null on an error.
	 */
	private static class StoreReply extends ApiAgent.ApiListener {
		private final CountDownLatch answered = new CountDownLatch(1);
		private byte[] response;

		@Override
		public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
			super.onSuccess(task, response, requestedAt);
			this.response = response;
			answered.countDown();
		}

		@Override
		public void onError(HttpTask task, ErrRec error, long requestedAt) {
			super.onError(task, error, requestedAt);
			answered.countDown();
		}

		<T> T get(Class<T> valueType) {
			try {
				// a worker may end without a report, so the wait is bounded by the request timeouts
				answered.await(STORE_REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return response == null ? null : fromJson(response, valueType);
		}

		<T> List<T> getList(Class<? extends T[]> arrayType) {
			T[] items = get(arrayType);
			return items == null ? null : new ArrayList<T>(Arrays.asList(items));
		}
	}

	public List<IGenre> getBookGenres() {
		StoreReply reply = new StoreReply();
		ApiAgent.getWarehouseGenres(reply);
		return reply.getList(Genre[].class);
	}

	/*
	 * The server keeps one genre list; the store shelves are not split by genre (see getStoreShelves_LONG)
	 */
	public List<IGenre> getShelfGenres() {
		return getBookGenres();
	}

	public ISearchResults searchStoreBooks(String searchStr) {
		StoreReply reply = new StoreReply();
		ApiAgent.searchWarehouse(searchStr, reply);
		return reply.get(BooksSearchResults.class);
	}

	public ISearchResults searchStoreShelves(String searchStr) {
		return searchStoreBooks(searchStr);
	}

	/*
	 * from and to are inclusive indexes in the genre's book list
	 */
	public List<Book> getStoreBooks(String genreName, int from, int to) {
		StoreReply reply = new StoreReply();
		ApiAgent.getGenreBooks(Long.valueOf(genreName), from, to - from + 1, reply);
		return reply.getList(Book[].class);
	}

	/*
	 * the server's store shelves take no genre, so genreId only names the drawer's selection
	 */
	public List<Shelf> getStoreShelves_LONG(String genreId, int from, int to) {
		StoreReply reply = new StoreReply();
		ApiAgent.getWarehouseShelves(from, to - from + 1, reply);
		return reply.getList(Shelf[].class);
	}

	public List<Consumption> getAllUserConsumedContentSortedByLastRead() {
		return LocalStorageManager.getConsumptions();
	}

	public void updateBalance() {
		ApiAgent.getProfile(UserAgent.user.user_key, new ApiAgent.ApiListener() {

			@Override
			public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
				super.onSuccess(task, response, requestedAt);
				User reply = this.fromJson(response, User.class);
				UserAgent.user.balance_usd = reply.balance_usd;
				UserAgent.user.balance_update_time = reply.balance_update_time;
				TbxApplication.postMessage(TbxMessage.UserDetailsUpdate, null);
			}

			@Override
			public void onError(HttpTask task, ErrRec error, long requestedAt) {
				super.onError(task, error, requestedAt);
				TbxApplication.postMessage(TbxMessage.UserDetailsUpdate, null);
			}
		});
	}

	public String getTopupURL() {
		return ApiAgent.getTopupUrlWithToken(UserAgent.user.user_id, UserAgent.user.user_key);
	}

	public String getInviteAFriendURL() {
		return ApiAgent.getInviteAFriendUrlWithToken(UserAgent.user.user_id, UserAgent.user.user_key);
	}

	public void resetTimer() {
		timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Model.this.sendLocalLibraryChanges(null);
			}
		}, flushTimer);
	}

	public void startWebViewTimer() {
		flushTimer = FLUSH_WEBVIEW_TIMER;
	}

	public void stopWebViewTimer() {
		flushTimer = FLUSH_TIMER;
	}

	public static boolean isFirstUsage() {
		return !LocalStorageManager.hasUsers();
	}

	public void handleEvent(TBXEvent event) {
        Logger.d(TAG, "Received event " + event);
		switch (event.type){
			case OPEN_BOOK:
				if(event != null) {
					Book book = libManager.getBook(event.contentId);
					if(book != null) {
						Shelf originShelf = libManager.getShelf(book.shelf_id);
						Shelf myBooksShelf = libManager.getShelf(Shelf.MY_BOOKS_SHELF_INDEX);
						if (originShelf != null && originShelf.shelf_type != null && (originShelf.shelf_type == Shelf.ShelfType.ShelfTypeSuggestions
								.getType() || originShelf.shelf_type == Shelf.ShelfType.ShelfTypeRecentlyAdded
								.getType())) {
							// move the book to my books
							libManager.deleteBook(book.book_id, originShelf);
						}

						// Add to my books or top of it if in my books but not on top
						// If book is in my books then delete it before adding to top
						if (myBooksShelf.hasBook(book.book_id)) {
							libManager.deleteBook(book.book_id, myBooksShelf);
						}

						libManager.addBook(book, myBooksShelf, 0);
						// Refresh UI
						TbxApplication.postMessage(TbxMessage.RefreshUserLibrary, null);
					}
				}
				break;
			case PAGE_VIEW:
				ConsumptionManager.getInstance().pageFlipped(event.fromPct, event.toPct);
				break;
			case CLOSE_BOOK:
				ConsumptionManager.getInstance().bookClosed();
				if (TbxApplication.isOnline() ) {
					ConsumptionManager.getInstance().sendConsumptionReport();
					postBookAdditionalData();
				}
				break;
		}
	}
}

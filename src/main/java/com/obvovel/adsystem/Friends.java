package com.obvovel.adsystem;

import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Получение списка ID, сохранение и отправка прогресса, приглашение друзей и поиск противников.
 */
@Keep
@SuppressWarnings({"unused", "WeakerAccess"})
public class Friends extends Module {
	/**
	 * Методы, доступные из Unity, вызываемые при завершении различных действий.
	 */
	@Keep
	public interface IFriends {
		/**
		 * Отправляет прогресс друзей в ответ на RequestFriendsProgress.
		 * @param responseId Идентификатор запроса на получение данных прогресса.
		 * @param data Данные прогресса, ключ - FacebookID друга.
		 */
		void OnFriendsProgressReceived(final int responseId, @NonNull final Map<String, byte[]> data);

		/**
		 * Сообщение об ошибке получении прогресса.
		 * @param errorId Идентификатор запроса.
		 */
		void OnFriendsProgressFailed(final int errorId);

		/**
		 * Отправляет коллбэк ответа на приглашение друзей.
		 * @param responseId Идентификатор запроса, results.
		 * @param result Список информации о приглашенных друзьях, ключ - FacebookID друга.
		 */
		void OnFriendsInviteResponseReceived(final int responseId, @NonNull final Map<String, EInviteStatus> result);

		/**
		 * Сообщение об ошибке приглашения друзей.
		 * @param errorId Идентификатор запроса.
		 */
		void OnFriendsInviteFailed(final int errorId);

		/**
		 * Отправляет коллбэк ответа на поиск противников.
		 * @param responseId Идентификатор запроса, results.
		 * @param result Список ID противников.
		 */
		void OnFriendsChallengersReceived(final int responseId, @NonNull final String[] result);

		/**
		 * Сообщение об ошибке поиска противников.
		 * @param errorId Идентификатор запроса.
		 */
		void OnFriendsChallengersFailed(final int errorId);
	}

	/**
	 * Результаты приглашения друга.
	 */
	@Keep
	public enum EInviteStatus {
		/**
		 * Друг был успешно приглашен.
		 */
		OK(0),
		/**
		 * Друг уже был приглашен ранее.
		 */
		ALREADY_INVITED(1),
		/**
		 * Нельзя пригласить самого себя.
		 */
		SELF(2),
		/**
		 * Приглашение уже было отправлено
		 */
		DUPLICATE(3),
		/**
		 * Не удалось пригласить друга, неизвестная ошибка
		 */
		UNKNOWN_ERROR(4);

		private final int value;

		EInviteStatus(final int value) {
			this.value = value;
		}

		public int asInt() {
			return value;
		}
	}

	public static final int MAX_FRIENDS = 50;
	@NonNull
	private static final String TAG = "AdSystem: Friends";
	@NonNull
	private static final HashMap<String, EInviteStatus> inviteStates = new HashMap<>();

	@Nullable
	final IFriends listener;

	@NonNull
	private final SparseArray<String> userIds = new SparseArray<>();
	@Nullable
	private byte[] progress = null;

	static {
		inviteStates.put("ok", EInviteStatus.OK);
		inviteStates.put("invited", EInviteStatus.ALREADY_INVITED);
		inviteStates.put("self", EInviteStatus.SELF);
		inviteStates.put("duplicate", EInviteStatus.DUPLICATE);
	}

	@Nullable
	private byte[] updatingProgress = null;
	private int updatingProgressId = 0;

	private int nextTaskId = 0;

	/**
	 * Создает и инициализирует объект друзей.
	 * @param communicator Коммуникатор, который будет использоваться для работы с сервером.
	 * @param listener Объект обратного вызова.
	 */
	@Keep
	public Friends(@NonNull final Communicator communicator, @Nullable final IFriends listener) {
		super(communicator, "Friends");
		this.listener = listener;
		PostInit();
	}

	/**
	 * Сохраняет основную информацию о пользователе для дальнейшее использования и отправки на сервер.
	 * @param index Слот информации о пользователе.
	 * @param userId Идентификатор пользователя.
	 */
	@Keep
	public void SetId(final int index, @NonNull final String userId) {
		userIds.put(index, userId);
	}

	/**
	 * Убирает информацию о пользователе из сохраненных и более не отправляет ее на сервер.
	 * @param index Слот удаляемой информации о пользователе.
	 */
	@Keep
	public void UnsetId(final int index) {
		userIds.remove(index);
	}

	/**
	 * Приглашает друзей с заданными FacebookID.
	 * @param ownerId Слот сохраненного идентификатора пользователя, который приглашает друзей.
	 * @param ids Идентификаторы приглашаемых друзей.
	 * @param pointsType Тип очков, которые будет использоваться при приглашении
	 * @return Идентификатор запроса, или 0, если идентификатор пользователя не сохранен.
	 */
	@Keep
	public int InviteFriends(final int ownerId, @NonNull final String[] ids, final int pointsType) {
		final String id = userIds.get(ownerId);
		if (id == null) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.e(TAG, "Cannot invite friends: not logged in.");
			return 0;
		}

		// Task ids start at 1 and only grow, so 0 never names a real request and can be returned
		// as the "not logged in" result.
		final int taskId = ++nextTaskId;
		Communicator().PushTask(new Runnable() {
			@Override
			@WorkerThread
			public void run() {
				try {
					final JSONObject json = new JSONObject();
					json.put("cm", "invite");
					json.put("fbid", id);
					// The whole ids array goes out in one request; unlike RequestFriendsProgress,
					// it is not split into batches of MAX_FRIENDS.
					json.put("fbtarget", new JSONArray(Arrays.asList(ids)));
					json.put("ptype", "" + pointsType);

					final String response = Connection().SyncRequest(new Request.Data(json));
					if (response == null) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								if (listener != null) listener.OnFriendsInviteFailed(taskId);
							}
						});
						return;
					}

					final JSONObject obj = Utils.JSONParse(response);
					final @Nullable JSONObject results = (obj != null) ? obj.optJSONObject("Status") : null;
					if (results == null) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								if (listener != null) listener.OnFriendsInviteFailed(taskId);
							}
						});
						return;
					}

					final Iterator<String> keys = results.keys();
					final Map<String, EInviteStatus> responseData = new HashMap<>();
					while (keys.hasNext()) {
						final String key = keys.next();
						// Any status string missing from inviteStates, including an empty one, is
						// reported as UNKNOWN_ERROR and never dropped.
						final @Nullable EInviteStatus status = inviteStates.get(results.optString(key));
						responseData.put(key, (status != null) ? status : EInviteStatus.UNKNOWN_ERROR);
					}

					GetAdSystem().AddCallback(new Runnable() {
						@Override
						public void run() {
							if (listener != null) listener.OnFriendsInviteResponseReceived(taskId, responseData);
						}
					});
				} catch (Throwable e) {
					if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
						Log.d(TAG, "Exception while performing task!");
						e.printStackTrace();
					}
				}
			}
		}, 0);

		return taskId;
	}

	/**
	 * Отправляет серверу указанный прогресс при следующем запросе обновления.
	 *  @param progress Данные прогресса.
	 */
	@Keep
	public synchronized void SetProgress(@NonNull final byte[] progress) {
		this.progress = progress;
	}

	/**
	 * Получает прогресс друзей.
	 * @param ids ID друзей.
	 * @return Идентификатор запроса.
	 */
	@Keep
	public int RequestFriendsProgress(@NonNull final String[] ids) {
		final int taskId = ++nextTaskId;
		Communicator().PushTask(new Runnable() {
			@Override
			@WorkerThread
			public void run() {
				final Map<String, byte[]> map = new HashMap<>();
				// Ids go out in batches of MAX_FRIENDS; for example, 120 ids give requests of 50,
				// 50 and 20. An empty array sends nothing and reports an empty map.
				for (int i = 0; i < ids.length; i += MAX_FRIENDS) {
					final String[] mappedIds = Arrays.copyOfRange(ids, i, Math.min(i + MAX_FRIENDS, ids.length));
					final JSONObject json = new JSONObject();
					Utils.JSONPut(json, "cm", "fp");
					Utils.JSONPut(json, "fbtarget", new JSONArray(Arrays.asList(mappedIds)));

					final String response = Connection().SyncRequest(new Request.Data(json));
					// One failed batch aborts the whole request, and progress already gathered
					// from earlier batches is discarded.
					if (response == null) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								if (listener != null) listener.OnFriendsProgressFailed(taskId);
							}
						});
						return;
					}

					final JSONObject results = Utils.JSONParse(response);
					if (results == null) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								if (listener != null) listener.OnFriendsProgressFailed(taskId);
							}
						});
						return;
					}

					final Iterator<String> keys = results.keys();
					while (keys.hasNext()) {
						final String key = keys.next();
						byte[] value;
						try {
							value = Base64.decode(results.optString(key));
						} catch (Base64DecoderException e) {
							value = new byte[0];
						}
						// A key repeated in a later batch overwrites the earlier value.
						map.put(key, value);
					}
				}

				GetAdSystem().AddCallback(new Runnable() {
					@Override
					public void run() {
						if (listener != null) listener.OnFriendsProgressReceived(taskId, map);
					}
				});
			}
		}, 0);

		return taskId;
	}

	/**
	 * Получает список противников.
	 * @return Идентификатор запроса.
	 */
	@Keep
	public int GetChallengers() {
		// Challengers are always requested for slot 0, whatever other slots are set.
		final String id = userIds.get(0);
		if (id == null) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.e(TAG, "Cannot get challengers: not logged in.");
			return 0;
		}

		final int taskId = ++nextTaskId;
		Communicator().PushTask(new Runnable() {
			@Override
			@WorkerThread
			public void run() {
				final JSONObject json = new JSONObject();
				Utils.JSONPut(json, "cm", "pl");
				Utils.JSONPut(json, "fbid", id);

				final String response = Connection().SyncRequest(new Request.Data(json));
				if (response == null) {
					GetAdSystem().AddCallback(new Runnable() {
						@Override
						public void run() {
							if (listener != null) listener.OnFriendsChallengersFailed(taskId);
						}
					});
					return;
				}

				final JSONArray results = Utils.JSONParseArray(response);
				if (results == null) {
					GetAdSystem().AddCallback(new Runnable() {
						@Override
						public void run() {
							if (listener != null) listener.OnFriendsChallengersFailed(taskId);
						}
					});
					return;
				}

				final List<String> ids = new ArrayList<>();
				for (int i = 0; i < results.length(); i++)
					ids.add(results.optString(i));
				final String[] result = ids.toArray(new String[0]);

				GetAdSystem().AddCallback(new Runnable() {
					@Override
					public void run() {
						if (listener != null) listener.OnFriendsChallengersReceived(taskId, result);
					}
				});
			}
		}, 0);

		return taskId;
	}

	@Override
	protected void Refresh(final int id, @NonNull final JSONObject json) {
		synchronized (this) {
			// Only the refresh that carried the progress confirms it. Id 0 is excluded because it
			// also means no upload is pending.
			if (id != 0 && id == updatingProgressId) {
				updatingProgress = null;
				updatingProgressId = 0;
			}
		}
	}

	@Override
	protected void RefreshFailed(final int id) {
		synchronized (this) {
			if (id == updatingProgressId) {
				// On failure the sent progress is restored for the next refresh, unless
				// SetProgress stored newer data in the meantime.
				if (progress == null)
					progress = updatingProgress;
				updatingProgress = null;
				updatingProgressId = 0;
			}
		}
	}

	@NonNull
	@Override
	protected JSONObject BuildRefreshQuery(final int id, @NonNull final JSONObject json, final boolean testMode) {
		final byte[] _progress;
		synchronized(this) {
			// Only one upload is in flight at a time, and nothing is sent before some user id is
			// set. The pending progress moves into updatingProgress until Refresh or RefreshFailed
			// settles it.
			if (updatingProgress == null && progress != null && userIds.size() > 0) {
				updatingProgress = progress;
				_progress = updatingProgress;
				progress = null;
				updatingProgressId = id;
			} else {
				_progress = null;
			}
		}

		// One id is sent as a plain string, several as an array in slot order, and none omits
		// "fbid".
		if (userIds.size() == 1) {
			Utils.JSONPut(json, "fbid", userIds.valueAt(0));
		} else if (userIds.size() > 1) {
			final JSONArray array = new JSONArray();
			for (int i = 0; i < userIds.size(); i++)
				array.put(userIds.valueAt(i));
			Utils.JSONPut(json, "fbid", array);
		}

		if (_progress != null)
			Utils.JSONPut(json, "progress", Base64.encode(_progress));

		return json;
	}
}

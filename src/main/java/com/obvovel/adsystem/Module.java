package com.obvovel.adsystem;

import androidx.annotation.CallSuper;
import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Базовый класс для всех модулей AdSystem.
 */
@Keep
public abstract class Module {
	@NonNull
	private final Communicator communicator;
	@NonNull
	private final String name;
	@NonNull
	private final AdSystem adSystem;

	/**
	 * Создает модуль с заданным именем, работающий с коммуникатором.
	 * @param communicator Коммуникатор, с которым работает модуль.
	 * @param name Имя модуля.
	 */
	@Keep
	public Module(@NonNull final Communicator communicator, @NonNull final String name) {
		this.communicator = communicator;
		this.name = name;
		// The AdSystem singleton is captured once here, so it must exist before any module is
		// constructed.
		adSystem = AdSystem.GetInstance();
	}

	@Keep
	protected void PostInit() {
		// Registration happens here, not in the constructor, so subclasses call it last, after
		// their own fields (listener, providers) are set; the communicator may call the module
		// right away.
		communicator.SetModule(this);
	}

	protected void Start() {
	}

	/**
	 * Дополняет запрос обновления данными модуля.
	 * @param id Идентификатор запроса, для которого создается запрос.
	 * @param params JSON-объект запроса.
	 * @param testMode Включен ли тестовый режим.
	 * @return Дополненный объект запроса.
	 */
	@NonNull
	protected JSONObject BuildRefreshQuery(final int id, @NonNull final JSONObject params, final boolean testMode) {
		return params;
	}

	/**
	 * Вызывается когда пришел ответ на запрос.
	 * @param id Идентификатор ответившего запроса.
	 * @param json Результат запроса.
	 */
	protected void Refresh(final int id, @NonNull final JSONObject json) {
	}

	/**
	 * Called with the id of a refresh that got no usable reply; modules holding data for that id
	 * restore it here.
	 */
	protected void RefreshFailed(final int id) {
	}

	protected void RefreshFromCache(@NonNull final JSONObject json, final long savedOn, final long savedUptime) {
	}


	/**
	 * Вызывается при смене языка.
	 */
	protected void OnLanguageChanged(@NonNull final String language) {
	}

	/**
	 * Завершает работу с модулем, ссылки на объект будут убраны из коммуникатора.
	 */
	@CallSuper
	@Keep
	public void Release() {
		// Subclasses release their own resources first and call this last, as Interstitials does.
		communicator.RemoveModule(this);
	}

	/**
	 * Получить коммуникатор, с которым работает данный модуль.
	 * @return Коммуникатор.
	 */
	@CheckResult
	@Keep
	@NonNull
	protected Communicator Communicator() {
		return communicator;
	}

	/**
	 * Получить основное соединение коммуникатора.
	 * @return Основное соединение коммуникатора.
	 */
	@CheckResult
	@Keep
	@NonNull
	protected Connection Connection() {
		return communicator.DefaultConnection();
	}

	/**
	 * Открывает новую сессию основного соединения коммуникатора.
	 * @return Открытая сессия.
	 */
	@CheckResult
	@Keep
	@NonNull
	protected Session OpenSession() {
		return Connection().OpenSession();
	}

	@Keep
	@CheckResult
	protected boolean IsTestMode() {
		return communicator.IsTestMode();
	}

	@Keep
	@CheckResult
	@NonNull
	protected String GetName() {
		return name;
	}

	@CheckResult
	@NonNull
	protected AdSystem GetAdSystem() {
		return adSystem;
	}
}

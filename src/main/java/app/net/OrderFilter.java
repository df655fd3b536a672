package app.net;

/**
 * Order list filters.
 */
public enum OrderFilter {
	/**
	 * пустой
	 */
	Empty,
	/**
	 * заказы региона
	 */
	RegionOrders,
	AllOrders,
	NearOrders,
	MyPreorders,
	/**
	 * предварительные заказы
	 */
	Preorders,
	/**
	 * Межгородские заказы
	 */
	InterurbanOrders,
	/**
	 * Не инициализированные заказы
	 */
	NotInitOrders,
	/**
	 * Заказы, которые идут по ставкам
	 */
	StakeAuctionOrders,
	DriverFreeOrders;
}

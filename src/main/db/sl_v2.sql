-- Template user database: raw resource sl_v2 (built by tools/DbBuilder.java).
-- The app copies it to getDir("Org")/sl_v2 and from there to files/<user>_sl_v2 (DBController.copyUserDatabase).
-- Text columns the code reads through Utility.decryptString hold enc(plain text): DbBuilder's SQL function that calls
-- the app's own Utility.encryptString with the key the readers use. Statements end with ";" at the end of a line.
-- Ids: a main menu M shows view M_0; a container's tabs are the view_menu rows of sub_view_id M_0, each a view M_0_n.
-- Counter-info tabs and action sheets: view_menu rows of 1000 (counter), 2000 (position), 3000 (order), 4000 (index),
-- 6000 (trade report); their classes live in ui.isl.main.info. Tab names and menu texts are keys of the language files.

-- SLEnvironment.init / getProfileInfo / setValue; PushNotifManager adds its token row itself.
CREATE TABLE system_profile (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO system_profile (key, value) VALUES
  ('db_version', '1.0'),
  ('app_name', enc('StockTrader')),
  ('order_src', enc('MOBILE')),
  ('localCcy', 'SGD'),
  ('localExchangeCode', 'SGX'),
  ('showRWS_ForeignMarket', 'NO'),
  ('default_LID', 'en_US'),
  ('push_flashing_duration', '1'),
  ('init_view', '91'),
  ('counter_search_action', '1'),
  ('table_two_lines', 'NO'),
  ('table_selection_style', 'Popup Menu'),
  ('trade_thru_mdepth', 'YES'),
  ('show_mailbox_from_toast', 'YES'),
  ('help_mainview', 'NO'),
  ('help_setting', 'NO'),
  ('help_chart', 'NO'),
  ('help_buysell', 'NO'),
  ('help_search', 'NO'),
  ('help_counterinfo', 'NO');

-- Languages (LanguageManager through LocalSettingsStore.getReservedEntries): id, name, xml map of texts, code.
CREATE TABLE reserved_table_3 (col_1 TEXT, col_2 TEXT, col_3 TEXT, col_4 TEXT);
INSERT INTO reserved_table_3 (col_1, col_2, col_3, col_4) VALUES
  ('en_US', 'English', 'lang_en_us', 'en'),
  ('zh_CN', '简体中文', 'lang_zh_cn', 'zh');

-- Drawer groups (LocalSettingsStore.getMainMenus): submenu 1 = a group with sub_menu rows.
CREATE TABLE main_menu (menu_id INTEGER, description TEXT, image TEXT, submenu INTEGER, image_selected TEXT,
  menu_seq INTEGER, status INTEGER);
INSERT INTO main_menu (menu_id, description, image, submenu, image_selected, menu_seq, status) VALUES
  (91, enc('MENU_DASHBOARD'), enc('ic_menu_dashboard'), 0, enc('ic_menu_dashboard'), 1, 1),
  (20, enc('MENU_WATCHLIST'), enc('ic_menu_watchlist'), 0, enc('ic_menu_watchlist'), 2, 1),
  (11, enc('MENU_TOP20'), enc('ic_menu_market'), 0, enc('ic_menu_market'), 3, 1),
  (12, enc('MENU_MARKET_SUMMARY'), enc('ic_menu_market'), 0, enc('ic_menu_market'), 4, 1),
  (13, enc('MENU_INDICES'), enc('ic_menu_market'), 0, enc('ic_menu_market'), 5, 1),
  (19, enc('MENU_SECTOR_INDICES'), enc('ic_menu_market'), 0, enc('ic_menu_market'), 5, 1),
  (14, enc('MENU_SCREENER'), enc('ic_menu_market'), 0, enc('ic_menu_market'), 6, 1),
  (15, enc('MENU_SHARE_EXPLORER'), enc('ic_menu_research'), 0, enc('ic_menu_research'), 7, 1),
  (16, enc('MENU_NEWS'), enc('ic_menu_news'), 0, enc('ic_menu_news'), 8, 1),
  (17, enc('MENU_ANNOUNCEMENTS'), enc('ic_menu_news'), 0, enc('ic_menu_news'), 9, 1),
  (18, enc('MENU_NEWS_ALERTS'), enc('ic_menu_news'), 0, enc('ic_menu_news'), 10, 1),
  (30, enc('MENU_ORDER_BOOK'), enc('ic_menu_orders'), 0, enc('ic_menu_orders'), 11, 1),
  (51, enc('MENU_PORTFOLIO'), enc('ic_menu_portfolio'), 0, enc('ic_menu_portfolio'), 12, 1),
  (58, enc('MENU_REALISED'), enc('ic_menu_portfolio'), 0, enc('ic_menu_portfolio'), 12, 1),
  (52, enc('MENU_CUSTODY'), enc('ic_menu_portfolio'), 0, enc('ic_menu_portfolio'), 13, 1),
  (53, enc('MENU_MARGIN_VALUATION'), enc('ic_menu_portfolio'), 0, enc('ic_menu_portfolio'), 14, 1),
  (54, enc('MENU_OUTSTANDING'), enc('ic_menu_portfolio'), 0, enc('ic_menu_portfolio'), 15, 1),
  (55, enc('MENU_ACCOUNT_BALANCE'), enc('ic_menu_account'), 0, enc('ic_menu_account'), 16, 1),
  (56, enc('MENU_TRANSACTIONS'), enc('ic_menu_account'), 0, enc('ic_menu_account'), 17, 1),
  (57, enc('MENU_TRADER_DETAILS'), enc('ic_menu_account'), 0, enc('ic_menu_account'), 18, 1),
  (43, enc('MENU_ESTATEMENTS'), enc('ic_menu_account'), 0, enc('ic_menu_account'), 19, 1),
  (73, enc('MENU_MAILBOX'), enc('ic_menu_mailbox'), 0, enc('ic_menu_mailbox'), 20, 1),
  (60, enc('MENU_MORE'), enc('ic_menu_more'), 1, enc('ic_menu_more'), 21, 1),
  ('FAQ', enc('MENU_FAQ'), enc('ic_menu_faq'), 0, enc('ic_menu_faq'), 22, 1),
  ('Logout', enc('MENU_LOGOUT'), enc('ic_menu_logout'), 0, enc('ic_menu_logout'), 23, 1);
INSERT INTO main_menu (menu_id, description, image, submenu, image_selected, menu_seq, status) VALUES
  (59, enc('MENU_TRADE_REPORTS'), enc('ic_menu_portfolio'), 0, enc('ic_menu_portfolio'), 15, 1);

-- Children of a group (getSubMenusByMain); col_3 names a boolean SLEnvironment method that decides if it is shown.
CREATE TABLE sub_menu (menu_id TEXT PRIMARY KEY, main_menu_id TEXT, description TEXT, view_seq INTEGER, col_3 TEXT,
  is_selected INTEGER DEFAULT 0);
INSERT INTO sub_menu (menu_id, main_menu_id, description, view_seq, col_3) VALUES
  ('61', '60', enc('MENU_CALCULATOR'), 1, NULL),
  ('62', '60', enc('MENU_ADD_HOLDINGS'), 2, 'checkAddContracts'),
  ('AlertCriteria', '60', enc('MENU_PRICE_ALERTS'), 3, NULL),
  ('65', '60', enc('MENU_PUSH_DEVICES'), 4, NULL),
  ('DelayInfo', '60', enc('MENU_DELAY_INFO'), 5, NULL),
  ('63', '60', enc('MENU_CHANGE_PASSWORD'), 6, NULL),
  ('64', '60', enc('MENU_CHANGE_LOGIN_ID'), 7, NULL),
  ('ChartGenie', '60', enc('MENU_CHART_GENIE'), 8, NULL),
  ('TechAnalyzer', '60', enc('MENU_TECH_ANALYZER'), 9, NULL),
  ('Preference', '60', enc('MENU_SETTINGS'), 10, NULL);

-- Screen classes: simple names in ui.isl.main (menus and their tabs) or ui.isl.main.info (counter-info tabs).
CREATE TABLE view_class (class_id INTEGER PRIMARY KEY, class_name TEXT);
INSERT INTO view_class (class_id, class_name) VALUES
  (1, 'SLDashboardContainer'), (2, 'SLDashboardUnrealController'), (3, 'SLDashboardPortfolioController'),
  (4, 'SLDashboardWatchlistController'), (5, 'SLDashboardIndiceController'),
  (6, 'SLWatchListContainer'), (7, 'SLWatchListViewController'),
  (8, 'SLTop20Container'), (9, 'SLTop20ViewController'), (10, 'SLMarketSumContainer'), (11, 'SLMarketSumViewController'),
  (12, 'SLIndicesContainer'), (13, 'SLWorldIndicesViewController'), (14, 'SLSectorialIndicesViewController'),
  (15, 'DIScreenerViewController'), (16, 'SLSharexplorerVC'), (17, 'SLNewsContainer'), (18, 'SLAnnouncementVC'),
  (19, 'SLNews'), (20, 'SLTradesContainer'), (21, 'SLTradesViewController'),
  (22, 'SLPortfolioContainer'), (23, 'SLPortfolioUNRPLViewController'), (24, 'SLPortfolioRPLViewController'),
  (25, 'SLPortfolioCBContainer'), (26, 'SLPortfolioCBViewController'), (27, 'SLPortfolioMVContainer'),
  (28, 'SLPortfolioMVViewController'), (29, 'SLOutstandingPositionContainer'), (30, 'SLOutstandingPositionViewController'),
  (31, 'SLAcctBalContainer'), (32, 'SLAcctBalViewController'), (33, 'SLTransactionOverviewDetailVC'),
  (34, 'SLTraderDetailVC'), (35, 'SLeContractsContainer'), (36, 'SLeContractsViewController'),
  (37, 'SLAcctMailboxContainer'), (38, 'SLCalculator'), (39, 'SLPortfolioAddContracts'),
  (40, 'SLChangePasswordViewController'), (41, 'SLChangeUserIDViewController'), (42, 'SLPushNotifDeviceListViewController'),
  (50, 'SLCounterDetailVC'), (51, 'BidAskViewController'), (52, 'SLTimeAndSaleVCLG'), (53, 'TradeSummaryViewController'),
  (54, 'SLChartingViewController'), (55, 'SLQueueTrackVC'), (56, 'SLBrokerQueueContainer'),
  (57, 'SLPortfolioDetailViewController'), (58, 'SLOrderDetailViewController'), (59, 'TradeReportDetailViewController'),
  (60, 'SLSnapInfoVC'), (61, 'SLSharexplorerNewsVC'), (62, 'SLSharexplorerFinancialVC'),
  (63, 'SLSharexplorerConsensusTVC'), (64, 'SLSharexplorerManagementTVC');
INSERT INTO view_class (class_id, class_name) VALUES
  (43, 'SLTradeReportViewController');

CREATE TABLE views (view_id TEXT PRIMARY KEY, class_id INTEGER);
INSERT INTO views (view_id, class_id) VALUES
  ('91_0', 1), ('91_0_1', 2), ('91_0_2', 3), ('91_0_3', 4), ('91_0_4', 5),
  ('20_0', 6), ('20_0_1', 7),
  ('11_0', 8), ('11_0_1', 9), ('11_0_2', 9), ('11_0_3', 9), ('11_0_4', 9), ('12_0', 10), ('12_0_1', 11), ('13_0', 12), ('13_0_1', 13), ('19_0', 12), ('19_0_1', 14),
  ('14_0', 8), ('14_0_1', 15), ('14_0_2', 15), ('15_0', 16), ('16_0', 17), ('17_0', 18), ('18_0', 19),
  ('30_0', 20), ('30_0_1', 21),
  ('51_0', 22), ('51_0_1', 23), ('51_0_2', 24), ('52_0', 25), ('52_0_1', 26), ('53_0', 27), ('53_0_1', 28),
  ('54_0', 29), ('54_0_1', 30), ('58_0', 22), ('55_0', 31), ('55_0_1', 32), ('56_0', 33), ('57_0', 34), ('43_0', 35), ('43_0_1', 36),
  ('73_0', 37), ('61_0', 38), ('62_0', 39), ('63_0', 40), ('64_0', 41), ('65_0', 42),
  ('1000_1', 50), ('1000_2', 51), ('1000_3', 52), ('1000_4', 53), ('1000_5', 54), ('1000_6', 55), ('1000_7', 60),
  ('1000_8', 56),
  ('2000_1', 57), ('2000_2', 50), ('2000_3', 51), ('2000_4', 54), ('2000_8', 56),
  ('3000_1', 58), ('3000_2', 50), ('3000_3', 51), ('3000_4', 54), ('3000_8', 56),
  ('4000_1', 50), ('4000_2', 54),
  ('6000_1', 59), ('6000_2', 50), ('6000_8', 56),
  ('5000_1', 60), ('5000_2', 61), ('5000_3', 62), ('5000_4', 63), ('5000_5', 64);
INSERT INTO views (view_id, class_id) VALUES
  ('59_0', 43);

-- Views a menu shows (LocalSettingsStore.getViewInstances joins menu_view_list, view_settings, views, view_class).
CREATE TABLE view_settings (view_id TEXT PRIMARY KEY);
CREATE TABLE menu_view_list (menu_id TEXT, view_id TEXT);
INSERT INTO menu_view_list (menu_id, view_id) VALUES
  ('91', '91_0'), ('20', '20_0'), ('11', '11_0'), ('12', '12_0'), ('13', '13_0'), ('19', '19_0'), ('14', '14_0'), ('15', '15_0'),
  ('16', '16_0'), ('17', '17_0'), ('18', '18_0'), ('30', '30_0'), ('51', '51_0'), ('58', '58_0'), ('52', '52_0'), ('53', '53_0'),
  ('54', '54_0'), ('55', '55_0'), ('56', '56_0'), ('57', '57_0'), ('43', '43_0'), ('73', '73_0'),
  ('61', '61_0'), ('62', '62_0'), ('63', '63_0'), ('64', '64_0'), ('65', '65_0');
INSERT INTO menu_view_list (menu_id, view_id) VALUES
  ('59', '59_0');
INSERT INTO view_settings (view_id) SELECT view_id FROM menu_view_list;

-- Tabs, dashboard cards, action sheets (getViewMenus); "20_0" rows (one per watch list) are written at log-in.
-- A portfolio container shows its first tab only, so the realised P&L (51_0_2) has its own menu 58.
-- 1000_4 rows are the trade summary options: their texts are "label|vT value".
CREATE TABLE view_menu (sub_view_id TEXT, sub_menu_id TEXT, sub_menu_name TEXT, sub_menu_seq INTEGER, col_1 TEXT,
  col_2 TEXT, col_4 TEXT);
INSERT INTO view_menu (sub_view_id, sub_menu_id, sub_menu_name, sub_menu_seq) VALUES
  ('91_0', '91_0_1', enc('TAB_UNREALISED'), 1), ('91_0', '91_0_2', enc('TAB_TOP_POSITIONS'), 2),
  ('91_0', '91_0_3', enc('TAB_WATCHLIST'), 3), ('91_0', '91_0_4', enc('TAB_INDICES'), 4),
  ('11_0', '11_0_1', enc('TAB_TOP_VOLUME'), 1), ('11_0', '11_0_2', enc('TAB_TOP_GAINERS'), 2),
  ('11_0', '11_0_3', enc('TAB_TOP_LOSERS'), 3), ('11_0', '11_0_4', enc('TAB_TOP_TURNOVER'), 4),
  ('14_0', '14_0_1', enc('TAB_TOP_VOLUME'), 1), ('14_0', '14_0_2', enc('TAB_TOP_GAINERS'), 2),
  ('12_0', '12_0_1', enc('TAB_SECTORS'), 1),
  ('13_0', '13_0_1', enc('TAB_WORLD_INDICES'), 1), ('19_0', '19_0_1', enc('TAB_SECTOR_INDICES'), 1),
  ('30_0', '30_0_1', enc('TAB_ORDERS'), 1),
  ('51_0', '51_0_1', enc('TAB_UNREALISED'), 1), ('51_0', '51_0_2', enc('TAB_REALISED'), 2),
  ('58_0', '51_0_2', enc('TAB_REALISED'), 1),
  ('52_0', '52_0_1', enc('TAB_CUSTODY'), 1),
  ('53_0', '53_0_1', enc('TAB_MARGIN'), 1),
  ('54_0', '54_0_1', enc('TAB_OUTSTANDING'), 1),
  ('55_0', '55_0_1', enc('TAB_TRUST'), 1),
  ('43_0', '43_0_1', enc('TAB_STATEMENTS'), 1),
  ('1000', '1000_1', enc('TAB_QUOTE'), 1), ('1000', '1000_2', enc('TAB_DEPTH'), 2),
  ('1000', '1000_3', enc('TAB_TIME_SALES'), 3), ('1000', '1000_4', enc('TAB_TRADE_SUMMARY'), 4),
  ('1000', '1000_5', enc('TAB_CHART'), 5), ('1000', '1000_6', enc('TAB_QUEUE'), 6),
  ('1000', '1000_7', enc('TAB_COMPANY'), 7), ('1000', '1000_8', enc('TAB_BROKER_QUEUE'), 8),
  ('2000', '2000_1', enc('TAB_POSITION'), 1), ('2000', '2000_2', enc('TAB_QUOTE'), 2),
  ('2000', '2000_3', enc('TAB_DEPTH'), 3), ('2000', '2000_4', enc('TAB_CHART'), 4),
  ('2000', '2000_8', enc('TAB_BROKER_QUEUE'), 5),
  ('3000', '3000_1', enc('TAB_ORDER'), 1), ('3000', '3000_2', enc('TAB_QUOTE'), 2),
  ('3000', '3000_3', enc('TAB_DEPTH'), 3), ('3000', '3000_4', enc('TAB_CHART'), 4),
  ('3000', '3000_8', enc('TAB_BROKER_QUEUE'), 5),
  ('4000', '4000_1', enc('TAB_QUOTE'), 1), ('4000', '4000_2', enc('TAB_CHART'), 2),
  ('6000', '6000_1', enc('TAB_TRADE_REPORT'), 1), ('6000', '6000_2', enc('TAB_QUOTE'), 2),
  ('6000', '6000_8', enc('TAB_BROKER_QUEUE'), 3),
  ('5000', '5000_1', enc('TAB_OVERVIEW'), 1), ('5000', '5000_2', enc('TAB_NEWS'), 2),
  ('5000', '5000_3', enc('TAB_FINANCIALS'), 3), ('5000', '5000_4', enc('TAB_CONSENSUS'), 4),
  ('5000', '5000_5', enc('TAB_MANAGEMENT'), 5),
  ('1000_4', '1000_4_1', enc('TRADE_SUMMARY_BY_PRICE'), 1), ('1000_4', '1000_4_2', enc('TRADE_SUMMARY_BY_TIME'), 2);

-- Table columns (getViewGridColumns): col_id order (col_2 in landscape), main/sub field ids, header text key,
-- widths, toggle order, logic code (1 text, 2 price with arrow, 3 price coloured against 3031, 4 change, 5 quantity,
-- 6 text, 7 amount), col_1/col_3 the original portrait/landscape position, col_4 a second header line, col_5 the
-- logic code of the sub field.
CREATE TABLE view_grid (view_id TEXT, col_id TEXT, main_fid TEXT, sub_fid TEXT, header_name TEXT, width TEXT,
  width_expand TEXT, toggle_seq INTEGER, logic_code INTEGER, col_1 TEXT, col_2 TEXT, col_3 TEXT, col_4 TEXT, col_5 TEXT);
-- A quote table, copied below to every view that lists counters.
INSERT INTO view_grid VALUES
  ('11_0_1', '1', '2001', '12402', 'TBL_COUNTER', '110', '0', 0, 1, '1', '1', '1', NULL, '1'),
  ('11_0_1', '2', '3001', '', 'TBL_LAST', '80', '0', 0, 2, '2', '2', '2', NULL, NULL),
  ('11_0_1', '3', '3002', '', 'TBL_CHANGE', '80', '0', 0, 4, '3', '3', '3', NULL, NULL),
  ('11_0_1', '4', '12400', '', 'TBL_CHANGE_PCT', '80', '0', 0, 4, '4', '4', '4', NULL, NULL),
  ('11_0_1', '5', '12401', '', 'TBL_VOLUME', '90', '0', 0, 5, '5', '5', '5', NULL, NULL),
  ('11_0_1', '6', 'bid', '11401', 'TBL_BID', '80', '0', 0, 3, '6', '6', '6', NULL, '5'),
  ('11_0_1', '7', 'ask', '11601', 'TBL_ASK', '80', '0', 0, 3, '7', '7', '7', NULL, '5'),
  ('11_0_1', '8', '12407', '', 'TBL_VALUE', '90', '0', 0, 7, '8', '8', '8', NULL, NULL),
  ('11_0_1', '9', '2014', '', 'TBL_REMARK', '70', '0', 0, 6, '9', '9', '9', NULL, NULL);
INSERT INTO view_grid SELECT '20_0_1', col_id, main_fid, sub_fid, header_name, width, width_expand, toggle_seq, logic_code,
  col_1, col_2, col_3, col_4, col_5 FROM view_grid WHERE view_id = '11_0_1';
INSERT INTO view_grid SELECT '19_0_1', col_id, main_fid, sub_fid, header_name, width, width_expand, toggle_seq, logic_code,
  col_1, col_2, col_3, col_4, col_5 FROM view_grid WHERE view_id = '11_0_1' AND CAST(col_id AS INTEGER) <= 5;
INSERT INTO view_grid VALUES
  ('13_0_1', '1', '2001', '12402', 'TBL_INDEX', '120', '0', 0, 1, '1', '1', '1', NULL, '1'),
  ('13_0_1', '2', '3001', '', 'TBL_LAST', '90', '0', 0, 2, '2', '2', '2', NULL, NULL),
  ('13_0_1', '3', '3002', '', 'TBL_CHANGE', '80', '0', 0, 4, '3', '3', '3', NULL, NULL),
  ('13_0_1', '4', '12400', '', 'TBL_CHANGE_PCT', '80', '0', 0, 4, '4', '4', '4', NULL, NULL),
  ('91_0_3', '1', '2001', '12402', 'TBL_COUNTER', '120', '0', 0, 1, '1', '1', '1', NULL, '1'),
  ('91_0_3', '2', '3001', '', 'TBL_LAST', '80', '0', 0, 2, '2', '2', '2', NULL, NULL),
  ('91_0_3', '3', '12400', '', 'TBL_CHANGE_PCT', '80', '0', 0, 4, '3', '3', '3', NULL, NULL),
  ('12_0_1', '1', '12404', '', 'TBL_SECTOR', '110', '0', 0, 1, '1', '1', '1', NULL, NULL),
  ('12_0_1', '2', '12410', '', 'TBL_RISES', '70', '0', 0, 5, '2', '2', '2', NULL, NULL),
  ('12_0_1', '3', '12411', '', 'TBL_FALLS', '70', '0', 0, 5, '3', '3', '3', NULL, NULL),
  ('12_0_1', '4', '12412', '', 'TBL_UNCHANGED', '70', '0', 0, 5, '4', '4', '4', NULL, NULL),
  ('12_0_1', '5', '12401', '', 'TBL_VOLUME', '90', '0', 0, 5, '5', '5', '5', NULL, NULL),
  ('12_0_1', '6', '12407', '', 'TBL_VALUE', '90', '0', 0, 7, '6', '6', '6', NULL, NULL),
  ('1000_2', '1', '115', '', 'TBL_BID_QTY', '80', '0', 0, 5, '1', '1', '1', NULL, NULL),
  ('1000_2', '2', '114', '', 'TBL_BID', '80', '0', 0, 7, '2', '2', '2', NULL, NULL),
  ('1000_2', '3', '116', '', 'TBL_ASK', '80', '0', 0, 7, '3', '3', '3', NULL, NULL),
  ('1000_2', '4', '117', '', 'TBL_ASK_QTY', '80', '0', 0, 5, '4', '4', '4', NULL, NULL),
  ('1000_3', '1', '12505', '', 'TBL_TIME', '80', '0', 0, 6, '1', '1', '1', NULL, NULL),
  ('1000_3', '2', '12506', '', 'TBL_PRICE', '80', '0', 0, 7, '2', '2', '2', NULL, NULL),
  ('1000_3', '3', '12504', '', 'TBL_VOLUME', '80', '0', 0, 5, '3', '3', '3', NULL, NULL),
  ('1000_3', '4', '12508', '', 'TBL_BUY_SELL', '80', '0', 0, 6, '4', '4', '4', NULL, NULL),
  ('1000_4_1', '1', 'price', '', 'TBL_PRICE', '80', '0', 0, 7, '1', '1', '1', NULL, NULL),
  ('1000_4_1', '2', 'volume', '', 'TBL_VOLUME', '80', '0', 0, 5, '2', '2', '2', NULL, NULL),
  ('1000_4_1', '3', 'volPer', '', 'TBL_VOLUME_PCT', '80', '0', 0, 7, '3', '3', '3', NULL, NULL),
  ('1000_4_1', '4', 'freq', '', 'TBL_TRADES', '80', '0', 0, 1, '4', '4', '4', NULL, NULL),
  ('1000_4_1', '5', 'sb', '', 'TBL_BUY_VOLUME', '80', '0', 0, 9, '5', '5', '5', NULL, NULL),
  ('1000_4_1', '6', 'bs', '', 'TBL_SELL_VOLUME', '80', '0', 0, 9, '6', '6', '6', NULL, NULL),
  -- the hourly view keeps the price view's column count (the header is not rebuilt when the option changes)
  ('1000_4_2', '1', 'type', '', 'TBL_HOUR', '80', '0', 0, 1, '1', '1', '1', NULL, NULL),
  ('1000_4_2', '2', 'volume', '', 'TBL_VOLUME', '80', '0', 0, 5, '2', '2', '2', NULL, NULL),
  ('1000_4_2', '3', 'volPer', '', 'TBL_VOLUME_PCT', '80', '0', 0, 7, '3', '3', '3', NULL, NULL),
  ('1000_4_2', '4', 'freq', '', 'TBL_TRADES', '80', '0', 0, 1, '4', '4', '4', NULL, NULL),
  ('1000_4_2', '5', 'sb', '', 'TBL_BUY_VOLUME', '80', '0', 0, 9, '5', '5', '5', NULL, NULL),
  ('1000_4_2', '6', 'bs', '', 'TBL_SELL_VOLUME', '80', '0', 0, 9, '6', '6', '6', NULL, NULL),
  ('1000_6', '1', '12507', '', 'TBL_TIME', '80', '0', 0, 6, '1', '1', '1', NULL, NULL),
  ('1000_6', '2', '11401', '11402', 'TBL_BID', '80', '0', 0, 8, '2', '2', '2', NULL, NULL),
  ('1000_6', '3', '12506', '12504', 'TBL_TRADE', '80', '0', 0, 7, '3', '3', '3', NULL, '5'),
  ('1000_6', '4', '11601', '11602', 'TBL_ASK', '80', '0', 0, 8, '4', '4', '4', NULL, NULL),
  ('1000_6', '5', '12508', '', 'TBL_BUY_SELL', '80', '0', 0, 6, '5', '5', '5', NULL, NULL),
  ('5000_2', '1', 'empty', '', 'TBL_ITEM', '80', '0', 0, 1, '1', '1', '1', NULL, NULL),
  ('5000_2', '2', 'current', '', 'TBL_CURRENT', '80', '0', 0, 7, '2', '2', '2', NULL, NULL),
  ('5000_2', '3', 'oneMonthAgo', '', 'TBL_1M_AGO', '80', '0', 0, 7, '3', '3', '3', NULL, NULL),
  ('5000_2', '4', 'twoMonthAgo', '', 'TBL_2M_AGO', '80', '0', 0, 7, '4', '4', '4', NULL, NULL),
  ('5000_2', '5', 'threeMonthAgo', '', 'TBL_3M_AGO', '80', '0', 0, 7, '5', '5', '5', NULL, NULL),
  ('CD', '1', 'linearScale', '', 'TBL_ITEM', '80', '0', 0, 1, '1', '1', '1', NULL, NULL),
  ('CD', '2', 'current', '', 'TBL_CURRENT', '80', '0', 0, 1, '2', '2', '2', NULL, NULL),
  ('CD', '3', 'oneMonthAgo', '', 'TBL_1M_AGO', '80', '0', 0, 1, '3', '3', '3', NULL, NULL),
  ('CD', '4', 'twoMonthAgo', '', 'TBL_2M_AGO', '80', '0', 0, 1, '4', '4', '4', NULL, NULL),
  ('CD', '5', 'threeMonthAgo', '', 'TBL_3M_AGO', '80', '0', 0, 1, '5', '5', '5', NULL, NULL),
  ('5000_5', '1', 'name', '', 'TBL_NAME', '80', '0', 0, 1, '1', '1', '1', NULL, NULL),
  ('5000_5', '2', 'position', '', 'TBL_POSITION', '80', '0', 0, 1, '2', '2', '2', NULL, NULL),
  ('5000_5', '3', 'since', '', 'TBL_SINCE', '80', '0', 0, 1, '3', '3', '3', NULL, NULL),
  ('PortfolioDetail', '1', 'DATE', '', 'TBL_DATE', '80', '0', 0, 1, '1', '1', '1', NULL, NULL),
  ('PortfolioDetail', '2', 'CONTRACT_NO', '', 'TBL_CONTRACT', '80', '0', 0, 1, '2', '2', '2', NULL, NULL),
  ('PortfolioDetail', '3', 'ACTION', '', 'TBL_SIDE', '80', '0', 0, 1, '3', '3', '3', NULL, NULL),
  ('PortfolioDetail', '4', 'QTY', '', 'TBL_QUANTITY', '80', '0', 0, 5, '4', '4', '4', NULL, NULL),
  ('PortfolioDetail', '5', 'PRICE', '', 'TBL_PRICE', '80', '0', 0, 7, '5', '5', '5', NULL, NULL),
  ('PortfolioDetail', '6', 'NET_AMT', '', 'TBL_AMOUNT', '80', '0', 0, 7, '6', '6', '6', NULL, NULL),
  ('PortfolioDetail', '7', 'CCY', '', 'TBL_CURRENCY', '80', '0', 0, 1, '7', '7', '7', NULL, NULL),
  ('91_0_2', '1', 'code', 'name', 'TBL_COUNTER', '120', '0', 0, 1, '1', '1', '1', NULL, '1'),
  ('91_0_2', '2', 'last', '', 'TBL_LAST', '80', '0', 0, 3, '2', '2', '2', NULL, NULL),
  ('91_0_2', '3', 'profit', 'perprofit', 'TBL_PROFIT', '90', '0', 0, 4, '3', '3', '3', NULL, '4'),
  ('51_0_1', '1', 'code', 'name', 'TBL_COUNTER', '120', '0', 0, 1, '1', '1', '1', NULL, '1'),
  ('51_0_1', '2', 'qty', '', 'TBL_QUANTITY', '80', '0', 0, 5, '2', '2', '2', NULL, NULL),
  ('51_0_1', '3', 'wac', '', 'TBL_AVG_COST', '80', '0', 0, 7, '3', '3', '3', NULL, NULL),
  ('51_0_1', '4', 'last', '', 'TBL_LAST', '80', '0', 0, 3, '4', '4', '4', NULL, NULL),
  ('51_0_1', '5', 'mktval', '', 'TBL_MARKET_VALUE', '90', '0', 0, 7, '5', '5', '5', NULL, NULL),
  ('51_0_1', '6', 'profit', 'perprofit', 'TBL_PROFIT', '90', '0', 0, 4, '6', '6', '6', NULL, '4'),
  ('51_0_2', '1', 'code', 'name', 'TBL_COUNTER', '120', '0', 0, 1, '1', '1', '1', NULL, '1'),
  ('51_0_2', '2', 'qty', '', 'TBL_QUANTITY', '80', '0', 0, 5, '2', '2', '2', NULL, NULL),
  ('51_0_2', '3', 'wac', '', 'TBL_AVG_COST', '80', '0', 0, 7, '3', '3', '3', NULL, NULL),
  ('51_0_2', '4', 'proceed', '', 'TBL_PROCEEDS', '90', '0', 0, 7, '4', '4', '4', NULL, NULL),
  ('51_0_2', '5', 'profit', 'perprofit', 'TBL_PROFIT', '90', '0', 0, 4, '5', '5', '5', NULL, '4'),
  ('30_0_1', '1', '2001', '12402', 'TBL_COUNTER', '110', '0', 0, 1, '1', '1', '1', NULL, '1'),
  ('30_0_1', '2', 'OOD_6', '', 'TBL_SIDE', '60', '0', 0, 6, '2', '2', '2', NULL, NULL),
  ('30_0_1', '3', 'OOD_7', '', 'TBL_PRICE', '80', '0', 0, 7, '3', '3', '3', NULL, NULL),
  ('30_0_1', '4', 'OOD_8', 'totQtyDone', 'TBL_QUANTITY', '90', '0', 0, 5, '4', '4', '4', 'TBL_DONE', '5'),
  ('30_0_1', '5', 'OOD_11', '', 'TBL_STATUS', '90', '0', 0, 6, '5', '5', '5', NULL, NULL),
  ('30_0_1', '6', 'OOD_22', '', 'TBL_VALIDITY', '70', '0', 0, 6, '6', '6', '6', NULL, NULL),
  ('30_0_1', '7', 'OOD_19', '', 'TBL_TIME', '110', '0', 0, 6, '7', '7', '7', NULL, NULL),
  ('52_0_1', '1', '2001', '12402', 'TBL_COUNTER', '120', '0', 0, 1, '1', '1', '1', NULL, '1'),
  ('52_0_1', '2', 'cust_bal', '', 'TBL_QUANTITY', '90', '0', 0, 5, '2', '2', '2', NULL, NULL),
  ('52_0_1', '3', 'last', '', 'TBL_LAST', '80', '0', 0, 7, '3', '3', '3', NULL, NULL),
  ('52_0_1', '4', 'mv', '', 'TBL_MARKET_VALUE', '90', '0', 0, 7, '4', '4', '4', NULL, NULL),
  ('53_0_1', '1', 'name', '', 'TBL_COUNTER', '120', '0', 0, 1, '1', '1', '1', NULL, NULL),
  ('53_0_1', '2', 'bal_qty', '', 'TBL_QUANTITY', '90', '0', 0, 5, '2', '2', '2', NULL, NULL),
  ('53_0_1', '3', 'val_price', '', 'TBL_PRICE', '80', '0', 0, 7, '3', '3', '3', NULL, NULL),
  ('53_0_1', '4', 'val_amt', '', 'TBL_VALUE', '90', '0', 0, 7, '4', '4', '4', NULL, NULL),
  ('54_0_1', '1', 'code', 'name', 'TBL_COUNTER', '120', '0', 0, 1, '1', '1', '1', NULL, '1'),
  ('54_0_1', '2', 'action', '', 'TBL_SIDE', '60', '0', 0, 6, '2', '2', '2', NULL, NULL),
  ('54_0_1', '3', 'qty', '', 'TBL_QUANTITY', '80', '0', 0, 5, '3', '3', '3', NULL, NULL),
  ('54_0_1', '4', 'amt', '', 'TBL_AMOUNT', '90', '0', 0, 7, '4', '4', '4', NULL, NULL),
  ('54_0_1', '5', 'dueDate', '', 'TBL_DUE_DATE', '90', '0', 0, 6, '5', '5', '5', NULL, NULL),
  ('55_0_1', '1', 'ccy', '', 'TBL_CURRENCY', '80', '0', 0, 1, '1', '1', '1', NULL, NULL),
  ('55_0_1', '2', 'trust_sgd', '', 'TBL_BALANCE', '110', '0', 0, 7, '2', '2', '2', NULL, NULL),
  ('OrderDetail', '1', 'time', '', 'TBL_TIME', '110', '0', 0, 6, '1', '1', '1', NULL, NULL),
  ('OrderDetail', '2', 'msg', '', 'TBL_DESCRIPTION', '150', '0', 0, 1, '2', '2', '2', NULL, NULL),
  ('OrderDetail', '3', 'status', '', 'TBL_STATUS', '80', '0', 0, 6, '3', '3', '3', NULL, NULL),
  ('43_0_1', '1', 'statement_date', '', 'TBL_DATE', '90', '0', 0, 6, '1', '1', '1', NULL, NULL),
  ('43_0_1', '2', 'description', '', 'TBL_DESCRIPTION', '150', '0', 0, 1, '2', '2', '2', NULL, NULL),
  ('TD', '1', 'date', '', 'TBL_DATE', '90', '0', 0, 6, '1', '1', '1', NULL, NULL),
  ('TD', '2', 'reference', '', 'TBL_REFERENCE', '110', '0', 0, 1, '2', '2', '2', NULL, NULL),
  ('TD', '3', 'description', '', 'TBL_DESCRIPTION', '160', '0', 0, 1, '3', '3', '3', NULL, NULL),
  ('TD', '4', 'currency', '', 'TBL_CURRENCY', '70', '0', 0, 1, '4', '4', '4', NULL, NULL),
  ('TD', '5', 'debit', '', 'TBL_DEBIT', '90', '0', 0, 7, '5', '5', '5', NULL, NULL),
  ('TD', '6', 'credit', '', 'TBL_CREDIT', '90', '0', 0, 7, '6', '6', '6', NULL, NULL),
  ('32_0_2', '1', 'acct', '', 'TBL_ACCOUNT', '100', '0', 0, 1, '1', '1', '1', NULL, NULL),
  ('32_0_2', '2', 'dt', '', 'TBL_TIME', '130', '0', 0, 6, '2', '2', '2', NULL, NULL),
  ('32_0_2', '3', 'price', '', 'TBL_PRICE', '80', '0', 0, 7, '3', '3', '3', NULL, NULL),
  ('32_0_2', '4', 'qty', '', 'TBL_QUANTITY', '80', '0', 0, 5, '4', '4', '4', NULL, NULL),
  ('32_0_2', '5', 'amt', '', 'TBL_AMOUNT', '90', '0', 0, 7, '5', '5', '5', NULL, NULL),
  ('32_0_3', '1', 'acct', '', 'TBL_ACCOUNT', '100', '0', 0, 1, '1', '1', '1', NULL, NULL),
  ('32_0_3', '2', 'dt', '', 'TBL_TIME', '130', '0', 0, 6, '2', '2', '2', NULL, NULL),
  ('32_0_3', '3', 'price', '', 'TBL_PRICE', '80', '0', 0, 7, '3', '3', '3', NULL, NULL),
  ('32_0_3', '4', 'qty', '', 'TBL_QUANTITY', '80', '0', 0, 5, '4', '4', '4', NULL, NULL),
  ('32_0_3', '5', 'amt', '', 'TBL_AMOUNT', '90', '0', 0, 7, '5', '5', '5', NULL, NULL);
INSERT INTO view_grid VALUES
  ('59_0', '1', 'code', 'name', 'TBL_COUNTER', '120', '0', 0, 1, '1', '1', '1', NULL, '1'),
  ('59_0', '2', 'acct', '', 'TBL_ACCOUNT', '100', '0', 0, 1, '2', '2', '2', NULL, NULL),
  ('59_0', '3', 'buyQty', '', 'TBL_BUY_VOLUME', '90', '0', 0, 5, '3', '3', '3', NULL, NULL),
  ('59_0', '4', 'sellQty', '', 'TBL_SELL_VOLUME', '90', '0', 0, 5, '4', '4', '4', NULL, NULL);

-- A view without fid_map rows of its own takes the source view's fields (and columns, when it has none); key is the
-- server list name of a copied view (SLTop20Container, SLAcctBalViewController).
CREATE TABLE view_grid_copy (target_view_id TEXT, source_view_id TEXT, key TEXT);
INSERT INTO view_grid_copy (target_view_id, source_view_id, key) VALUES
  ('2000_3', '1000_2', NULL), ('3000_3', '1000_2', NULL), ('55_0_1', '55_0_1', 'trust'),
  ('11_0_1', '11_0_1', 'AV'), ('11_0_2', '11_0_1', 'GN'), ('11_0_3', '11_0_1', 'LS'), ('11_0_4', '11_0_1', 'VL'),
  ('14_0_1', '11_0_1', 'AV'), ('14_0_2', '11_0_1', 'GN');

-- Field id (LG stream field or server JSON key) -> entity property, per view (getFidMap).
CREATE TABLE fid_map (view_id TEXT, fid TEXT, obj_property TEXT);
-- Quote records (StockCounter): the counter-info quote and the order ticket read 11_0_1.
INSERT INTO fid_map (view_id, fid, obj_property) VALUES
  ('11_0_1', '2001', 'stockCode'), ('11_0_1', '12402', 'stockName'), ('11_0_1', '12405', 'exchCode'),
  ('11_0_1', '3031', 'refPrice'), ('11_0_1', '3001', 'lastDone'), ('11_0_1', '3002', 'absChange'),
  ('11_0_1', '12400', 'percChange'), ('11_0_1', '3003', 'open'), ('11_0_1', '3004', 'dayHigh'),
  ('11_0_1', '3005', 'dayLow'), ('11_0_1', '114', 'buyValue'), ('11_0_1', '11401', 'buyVol'),
  ('11_0_1', '116', 'sellValue'), ('11_0_1', '11601', 'sellVol'), ('11_0_1', '12401', 'volume'),
  ('11_0_1', '12407', 'value'), ('11_0_1', '12415', 'updown'), ('11_0_1', '12403', 'ccy'),
  ('11_0_1', '12406', 'lotSize'), ('11_0_1', '2014', 'remark'), ('11_0_1', '12416', 'upperLimitPrice'),
  ('11_0_1', '12417', 'lowerLimitPrice'), ('11_0_1', '12418', 'cbStartTime'), ('11_0_1', '12419', 'cbEndTime'),
  -- the bid and ask columns' prices (a cell of fid 114/116 shows its price only in the market depth)
  ('11_0_1', 'bid', 'buyValue'), ('11_0_1', 'ask', 'sellValue');
INSERT INTO fid_map SELECT '20_0_1', fid, obj_property FROM fid_map WHERE view_id = '11_0_1';
INSERT INTO fid_map SELECT '91_0_3', fid, obj_property FROM fid_map WHERE view_id = '11_0_1';
INSERT INTO fid_map SELECT '13_0_1', fid, obj_property FROM fid_map WHERE view_id = '11_0_1';
INSERT INTO fid_map SELECT '19_0_1', fid, obj_property FROM fid_map WHERE view_id = '11_0_1';
INSERT INTO fid_map (view_id, fid, obj_property) VALUES
  ('12_0_1', '12404', 'sectorCode'), ('12_0_1', '12410', 'rises'), ('12_0_1', '12411', 'falls'),
  ('12_0_1', '12412', 'unchanged'), ('12_0_1', '12401', 'volume'), ('12_0_1', '12407', 'value'),
  ('1000_2', '114', 'bid'), ('1000_2', '115', 'bidVol'), ('1000_2', '116', 'ask'), ('1000_2', '117', 'askVol'),
  ('1000_2', '144', 'totalBidOrders'), ('1000_2', '145', 'totalAskOrders'), ('1000_2', '12528', 'bidQueue'),
  ('1000_2', '12529', 'askQueue'),
  ('1000_3', '12505', 'time'), ('1000_3', '12506', 'price'), ('1000_3', '12504', 'vol'), ('1000_3', '12508', 'ba'),
  ('1000_4_1', 'price', 'price'), ('1000_4_1', 'volume', 'volume'), ('1000_4_1', 'volPer', 'volPer'), ('1000_4_1',
  'freq', 'freq'), ('1000_4_1', 'sb', 'sb'), ('1000_4_1', 'bs', 'bs'), ('1000_4_1', 'value', 'value'),
  ('1000_4_2', 'type', 'type'), ('1000_4_2', 'volume', 'volume'), ('1000_4_2', 'volPer', 'volPer'), ('1000_4_2',
  'freq', 'freq'), ('1000_4_2', 'sb', 'sb'), ('1000_4_2', 'bs', 'bs'), ('1000_4_2', 'value', 'value'),
  ('1000_6', '12507', 'time'), ('1000_6', '114', 'bidPrice'), ('1000_6', '11401', 'bidSize'), ('1000_6', '11402',
  'bidSizeQ'), ('1000_6', '12504', 'tradeVol'), ('1000_6', '12506', 'tradePrice'), ('1000_6', '12508', 'action'),
  ('1000_6', '116', 'askPrice'), ('1000_6', '11601', 'askSize'), ('1000_6', '11602', 'askSizeQ'),
  ('5000_1', 'code', 'code'), ('5000_1', 'name', 'name'), ('5000_1', 'exchange', 'exchange'), ('5000_1',
  'exchangeName', 'exchangeName'), ('5000_1', 'tradeCCY', 'tradeCCY'), ('5000_1', 'lastdoneprice', 'lastdoneprice'),
  ('5000_1', 'priceChange', 'priceChange'), ('5000_1', 'pricePercentChange', 'pricePercentChange'), ('5000_1',
  'volume', 'volume'), ('5000_1', 'mktCap', 'mktCap'), ('5000_1', 'pe', 'pe'), ('5000_1', 'eps', 'eps'), ('5000_1',
  'yield', 'yield'), ('5000_1', 'beta', 'beta'), ('5000_1', 'roe', 'roe'), ('5000_1', 'roi', 'roi'), ('5000_1',
  'aDiv', 'aDiv'), ('5000_1', 'sharesOut', 'sharesOut'), ('5000_1', 'fullname', 'fullname'), ('5000_1', 'profile',
  'profile'), ('5000_1', 'high52Week', 'high52Week'), ('5000_1', 'low52Week', 'low52Week'),
  ('5000_2', 'empty', 'empty'), ('5000_2', 'current', 'current'), ('5000_2', 'oneMonthAgo', 'oneMonthAgo'),
  ('5000_2', 'twoMonthAgo', 'twoMonthAgo'), ('5000_2', 'threeMonthAgo', 'threeMonthAgo'),
  ('CD', 'linearScale', 'linearScale'), ('CD', 'current', 'current'), ('CD', 'oneMonthAgo', 'oneMonthAgo'), ('CD',
  'twoMonthAgo', 'twoMonthAgo'), ('CD', 'threeMonthAgo', 'threeMonthAgo'),
  ('5000_5', 'name', 'name'), ('5000_5', 'position', 'position'), ('5000_5', 'since', 'since'),
  ('PortfolioDetail', 'DATE', 'DATE'), ('PortfolioDetail', 'CONTRACT_NO', 'CONTRACT_NO'), ('PortfolioDetail',
  'ACTION', 'ACTION'), ('PortfolioDetail', 'QTY', 'QTY'), ('PortfolioDetail', 'PRICE', 'PRICE'), ('PortfolioDetail',
  'NET_AMT', 'NET_AMT'), ('PortfolioDetail', 'CCY', 'CCY'),
  ('91_0_2', 'code', 'code'), ('91_0_2', 'name', 'name'), ('91_0_2', 'mkt', 'mkt'), ('91_0_2', 'last', 'last'),
  ('91_0_2', 'profit', 'profit'), ('91_0_2', 'perprofit', 'perprofit'), ('91_0_2', '3031', 'prev'),
  ('91_0_2', 'PT', 'PT'), ('91_0_2', 'acct', 'acct'),
  ('51_0_1', 'code', 'code'), ('51_0_1', 'name', 'name'), ('51_0_1', 'mkt', 'mkt'), ('51_0_1', 'PT', 'PT'),
  ('51_0_1', 'acct', 'acct'), ('51_0_1', 'ccy', 'ccy'), ('51_0_1', 'qty', 'qty'), ('51_0_1', 'wac', 'wac'),
  ('51_0_1', 'last', 'last'), ('51_0_1', 'mktval', 'mktval'), ('51_0_1', 'profit', 'profit'),
  ('51_0_1', 'perprofit', 'perprofit'), ('51_0_1', '3031', 'prev'),
  ('51_0_2', 'code', 'code'), ('51_0_2', 'name', 'name'), ('51_0_2', 'mkt', 'mkt'), ('51_0_2', 'PT', 'PT'),
  ('51_0_2', 'acct', 'acct'), ('51_0_2', 'ccy', 'ccy'), ('51_0_2', 'qty', 'qty'), ('51_0_2', 'wac', 'wac'),
  ('51_0_2', 'proceed', 'proceed'), ('51_0_2', 'profit', 'profit'), ('51_0_2', 'perprofit', 'perprofit'),
  ('30_0_1', '2001', 'stockCode'), ('30_0_1', '12402', 'stockName'), ('30_0_1', '12405', 'stockExchange'),
  ('30_0_1', 'acct', 'account'), ('30_0_1', 'OOD_6', 'actionType'), ('30_0_1', 'OOD_7', 'orderPrice'),
  ('30_0_1', 'OOD_8', 'orderQuantity'), ('30_0_1', 'totQtyDone', 'doneQuantity'), ('30_0_1', 'OOD_11', 'statusCode'),
  ('30_0_1', 'status', 'status'), ('30_0_1', 'OOD_14', 'paymentMode'), ('30_0_1', 'OOD_18', 'orderNumber'),
  ('30_0_1', 'OOD_19', 'submitTime'), ('30_0_1', 'OOD_21', 'orderType'), ('30_0_1', 'OOD_22', 'validity'),
  ('30_0_1', 'OOD_23', 'refNumber'), ('30_0_1', 'OOD_44', 'triggerType'), ('30_0_1', 'AWFlag', 'amendWithdrawFlag'),
  ('30_0_1', 'bal', 'balance'), ('30_0_1', 'isCorder', 'isConditionalOrder'), ('30_0_1', 'selDur', 'selDuration'),
  ('30_0_1', 'OOD_5', 'tradedCcy'), ('30_0_1', 'SHORT-SELL', 'shortSell'),
  ('52_0_1', '2001', 'stockCode'), ('52_0_1', '12402', 'stockName'), ('52_0_1', '12405', 'exchangeCode'),
  ('52_0_1', 'cust_bal', 'availableBalance'), ('52_0_1', 'last', 'last'), ('52_0_1', 'mv', 'marketValue'),
  ('52_0_1', 'ccy', 'tradedCcy'),
  ('53_0_1', 'name', 'name'), ('53_0_1', 'bal_qty', 'balQty'), ('53_0_1', 'val_price', 'valPrice'),
  ('53_0_1', 'val_amt', 'valAmt'), ('53_0_1', 'ledger', 'ledger'), ('53_0_1', 'avail', 'avail'),
  ('53_0_1', 'balance', 'balance'), ('53_0_1', 'bal_qty_cap', 'balQtyCap'), ('53_0_1', 'val_price_cap', 'valPriceCap'),
  ('53_0_1', 'val_amt_cap', 'valAmtCap'),
  ('54_0_1', 'code', 'counterCode'), ('54_0_1', 'name', 'counterName'), ('54_0_1', 'exchange', 'exchangeCode'),
  ('54_0_1', 'action', 'action'), ('54_0_1', 'qty', 'quantity'), ('54_0_1', 'amt', 'netAmt'),
  ('54_0_1', 'dueDate', 'dueDate'), ('54_0_1', 'payType', 'paymentMode'), ('54_0_1', 'price', 'price'),
  ('54_0_1', 'date', 'date'), ('54_0_1', 'contract', 'contractNumber'), ('54_0_1', 'acct', 'account'),
  ('54_0_1', 'ccy', 'ccy'),
  ('55_0_1', 'ccy', 'ccy'), ('55_0_1', 'trust_sgd', 'trustSGD'),
  ('OrderDetail', 'time', 'time'), ('OrderDetail', 'msg', 'message'), ('OrderDetail', 'status', 'status'),
  ('43_0_1', 'statement_date', 'SDate'), ('43_0_1', 'description', 'SDescription'),
  ('TD', 'date', 'date'), ('TD', 'reference', 'reference'), ('TD', 'description', 'description'),
  ('TD', 'currency', 'currency'), ('TD', 'debit', 'debit'), ('TD', 'credit', 'credit'),
  ('32_0_2', 'acct', 'account'), ('32_0_2', 'dt', 'buyDateTime'), ('32_0_2', 'price', 'buyPrice'), ('32_0_2', 'qty', 'buyQty'),
  ('32_0_2', 'amt', 'grossBuyAmt'), ('32_0_2', 'code', 'code'), ('32_0_2', 'mkt', 'mkt'), ('32_0_2', 'ccy', 'currency'),
  ('32_0_2', 'pay', 'payment'),
  ('32_0_3', 'acct', 'account'), ('32_0_3', 'dt', 'sellDateTime'), ('32_0_3', 'price', 'sellPrice'), ('32_0_3', 'qty', 'sellQty'),
  ('32_0_3', 'amt', 'grossSellAmt'), ('32_0_3', 'code', 'code'), ('32_0_3', 'mkt', 'mkt'), ('32_0_3', 'ccy', 'currency'),
  ('32_0_3', 'pay', 'payment'),
  ('43_0_1', 'SType', 'SType'), ('43_0_1', 'filename', 'fileName'), ('43_0_1', 'acct', 'acctNo');
INSERT INTO fid_map (view_id, fid, obj_property) VALUES
  ('59_0', 'code', 'code'), ('59_0', 'name', 'stock'), ('59_0', 'mkt', 'exchangeCode'), ('59_0', 'pay', 'paymentCode'),
  ('59_0', 'acct', 'tradingAcctID'), ('59_0', 'buyQty', 'buyQuantity'), ('59_0', 'sellQty', 'sellQuantity');

-- Detail grids (getInfoDetailItems): property, label text key, logic code (1 number, 3 price against ref, 4 change,
-- 5 quantity, 6 text, 7 indicator, 8 two decimals), ref property.
CREATE TABLE info_detail_item (info_id TEXT, col_id INTEGER, obj_property TEXT, detail_name TEXT, logic_code INTEGER,
  ref_obj_property TEXT);
INSERT INTO info_detail_item (info_id, col_id, obj_property, detail_name, logic_code, ref_obj_property) VALUES
  ('SLCounterDetailVC', 1, 'lastDone', 'DETAIL_LAST', 3, 'refPrice'),
  ('SLCounterDetailVC', 2, 'absChange', 'DETAIL_CHANGE', 4, NULL),
  ('SLCounterDetailVC', 3, 'percChange', 'DETAIL_CHANGE_PCT', 4, NULL),
  ('SLCounterDetailVC', 4, 'refPrice', 'DETAIL_PREV_CLOSE', 7, NULL),
  ('SLCounterDetailVC', 5, 'open', 'DETAIL_OPEN', 3, 'refPrice'),
  ('SLCounterDetailVC', 6, 'dayHigh', 'DETAIL_HIGH', 3, 'refPrice'),
  ('SLCounterDetailVC', 7, 'dayLow', 'DETAIL_LOW', 3, 'refPrice'),
  ('SLCounterDetailVC', 8, 'buyValue', 'DETAIL_BID', 3, 'refPrice'),
  ('SLCounterDetailVC', 9, 'sellValue', 'DETAIL_ASK', 3, 'refPrice'),
  ('SLCounterDetailVC', 10, 'volume', 'DETAIL_VOLUME', 5, NULL),
  ('SLCounterDetailVC', 11, 'value', 'DETAIL_VALUE', 7, NULL),
  ('SLCounterDetailVC', 12, 'lotSize', 'DETAIL_LOT_SIZE', 5, NULL),
  ('SLPortfolioDetailViewController', 1, 'TOTAL_QTY_BUY', 'DETAIL_BOUGHT_QTY', 5, NULL),
  ('SLPortfolioDetailViewController', 2, 'TOTAL_QTY_SELL', 'DETAIL_SOLD_QTY', 5, NULL),
  ('SLPortfolioDetailViewController', 3, 'TOTAL_NET_QTY', 'DETAIL_NET_QTY', 5, NULL),
  ('SLPortfolioDetailViewController', 4, 'NET_AMT_REC', 'DETAIL_NET_AMOUNT', 8, NULL),
  ('SLOrderDetailViewController', 1, 'refNumber', 'DETAIL_ORDER_REF', 0, NULL),
  ('SLOrderDetailViewController', 2, 'actionType', 'DETAIL_SIDE', 6, NULL),
  ('SLOrderDetailViewController', 3, 'orderType', 'DETAIL_ORDER_TYPE', 0, NULL),
  ('SLOrderDetailViewController', 4, 'orderPrice', 'DETAIL_PRICE', 0, NULL),
  ('SLOrderDetailViewController', 5, 'orderQuantity', 'DETAIL_QUANTITY', 5, NULL),
  ('SLOrderDetailViewController', 6, 'doneQuantity', 'DETAIL_DONE_QTY', 5, NULL),
  ('SLOrderDetailViewController', 7, 'status', 'DETAIL_STATUS', 0, NULL),
  ('SLOrderDetailViewController', 8, 'validity', 'DETAIL_VALIDITY', 6, NULL),
  ('SLOrderDetailViewController', 9, 'submitTime', 'DETAIL_SUBMIT_TIME', 0, NULL),
  ('SLOrderDetailViewController', 10, 'account', 'DETAIL_ACCOUNT', 0, NULL),
  ('SLOrderDetailViewController-Trigger', 1, 'triggerStockCode', 'DETAIL_TRIGGER_COUNTER', 0, NULL),
  ('SLOrderDetailViewController-Trigger', 2, 'triggerPrice', 'DETAIL_TRIGGER_PRICE', 0, NULL),
  ('SLOrderInfoViewController', 1, 'account', 'DETAIL_ACCOUNT', 0, NULL),
  ('SLOrderInfoViewController', 2, 'stockCode', 'DETAIL_COUNTER', 0, NULL),
  ('SLOrderInfoViewController', 3, 'stockName', 'DETAIL_NAME', 0, NULL),
  ('SLOrderInfoViewController', 4, 'refNumber', 'DETAIL_ORDER_REF', 0, NULL),
  ('SLOrderInfoViewController', 5, 'actionType', 'DETAIL_SIDE', 6, NULL),
  ('SLOrderInfoViewController', 6, 'orderType', 'DETAIL_ORDER_TYPE', 0, NULL),
  ('SLOrderInfoViewController', 7, 'orderPrice', 'DETAIL_PRICE', 0, NULL),
  ('SLOrderInfoViewController', 8, 'orderQuantity', 'DETAIL_QUANTITY', 5, NULL),
  ('SLOrderInfoViewController', 9, 'amendedQty', 'DETAIL_AMENDED_QTY', 5, NULL),
  ('SLOrderInfoViewController', 10, 'balance', 'DETAIL_BALANCE', 5, NULL),
  ('SLOrderInfoViewController', 11, 'tradeValue', 'DETAIL_ORDER_VALUE', 0, NULL),
  ('SLOrderInfoViewController', 12, 'validity', 'DETAIL_VALIDITY', 6, NULL),
  ('SLOrderInfoViewController', 13, 'paymentMode', 'DETAIL_PAYMENT', 0, NULL),
  ('SLOrderInfoViewController', 14, 'settleCcy', 'DETAIL_SETTLE_CCY', 0, NULL),
  ('SLOrderInfoViewController', 15, 'forceOrder', 'DETAIL_FORCE_ORDER', 0, NULL),
  ('SLOrderInfoViewController', 16, 'fillType', 'DETAIL_FILL_TYPE', 0, NULL),
  ('SLOrderInfoViewController', 17, 'amalgamation', 'DETAIL_AMALGAMATION', 0, NULL),
  ('SLOrderInfoViewController', 18, 'triggerType', 'DETAIL_TRIGGER_TYPE', 0, NULL),
  ('SLOrderInfoViewController', 19, 'triggerCond', 'DETAIL_TRIGGER_COND', 0, NULL),
  ('SLOrderInfoViewController', 20, 'triggerStockCode', 'DETAIL_TRIGGER_COUNTER', 0, NULL),
  ('SLOrderInfoViewController', 21, 'triggerPrice', 'DETAIL_TRIGGER_PRICE', 0, NULL),
  -- the snapshot grids first show the counter it was opened with (a StockCounter) until the research reply comes:
  -- its items are texts (6) or fields both entities have (volume)
  ('SLSnapInfoVC', 1, 'lastdoneprice', 'DETAIL_LAST', 6, NULL),
  ('SLSnapInfoVC', 2, 'priceChange', 'DETAIL_CHANGE', 6, NULL),
  ('SLSnapInfoVC', 3, 'pricePercentChange', 'DETAIL_CHANGE_PCT', 6, NULL),
  ('SLSnapInfoVC', 4, 'volume', 'DETAIL_VOLUME', 5, NULL),
  ('SLSnapInfoVC', 5, 'tradeCCY', 'DETAIL_CURRENCY', 6, NULL),
  ('SLSnapInfoVC-shareXplorerSnapOverall', 1, 'mktCap', 'DETAIL_MKT_CAP', 6, NULL),
  ('SLSnapInfoVC-shareXplorerSnapOverall', 2, 'sharesOut', 'DETAIL_SHARES_OUT', 6, NULL),
  ('SLSnapInfoVC-shareXplorerSnapOverall', 3, 'high52Week', 'DETAIL_52W_HIGH', 6, NULL),
  ('SLSnapInfoVC-shareXplorerSnapOverall', 4, 'low52Week', 'DETAIL_52W_LOW', 6, NULL),
  ('SLSnapInfoVC-shareXplorerSnapOverall', 5, 'beta', 'DETAIL_BETA', 6, NULL),
  ('SLSnapInfoVC-shareXplorerSnapFinancial', 1, 'pe', 'DETAIL_PE', 6, NULL),
  ('SLSnapInfoVC-shareXplorerSnapFinancial', 2, 'eps', 'DETAIL_EPS', 6, NULL),
  ('SLSnapInfoVC-shareXplorerSnapFinancial', 3, 'yield', 'DETAIL_YIELD', 6, NULL),
  ('SLSnapInfoVC-shareXplorerSnapFinancial', 4, 'roe', 'DETAIL_ROE', 6, NULL),
  ('SLSnapInfoVC-shareXplorerSnapFinancial', 5, 'roi', 'DETAIL_ROI', 6, NULL),
  ('SLSnapInfoVC-shareXplorerSnapFinancial', 6, 'aDiv', 'DETAIL_DIVIDEND', 6, NULL),
  ('SLPortfolioMVInfo', 1, 'ledger', 'DETAIL_LEDGER', 8, NULL),
  ('SLPortfolioMVInfo', 2, 'avail', 'DETAIL_AVAILABLE', 8, NULL),
  ('SLPortfolioMVInfo', 3, 'balance', 'DETAIL_BALANCE', 8, NULL),
  ('SLTraderDetailVC', 1, 'traderCode', 'DETAIL_TRADER_CODE', 0, NULL),
  ('SLTraderDetailVC', 2, 'traderName', 'DETAIL_TRADER_NAME', 0, NULL),
  ('SLTraderDetailVC', 3, 'traderOfficeTelNum', 'DETAIL_OFFICE_TEL', 0, NULL),
  ('SLTraderDetailVC', 4, 'traderEmail', 'DETAIL_EMAIL', 0, NULL),
  ('SLTraderDetailVC', 5, 'traderMobileNum', 'DETAIL_MOBILE', 0, NULL);

-- Chart (LocalSettingsStore.getChartColors, GetData.loadTechSetting): RRGGBB colours separated by ";";
-- study rows "section-row"; section 0 draws on the price chart, section 1 below it.
CREATE TABLE chart_color (chart_class TEXT PRIMARY KEY, color TEXT);
INSERT INTO chart_color (chart_class, color) VALUES
  ('SLMainStockScatter', '2F6FD0'), ('SLMainStockOHLC', '808080;1E9E3A;D0312D'), ('SLMainStockBar', '6F8FB0'),
  ('SLSimpleMovAvg', 'E0A000'), ('SLExpoMovAvg', '00A0A0'), ('SLBollingerBand', 'A050C8'),
  ('SLParabolicSAR', 'E08A00'), ('SLRelativeStrIndex', '2A7FFF'), ('SLMovingAvgConvDiverg', '2A7FFF;E05050;909090'),
  ('SLStochastic', '2A7FFF;E05050');
CREATE TABLE chart_tech_section (section INTEGER PRIMARY KEY, num INTEGER, name TEXT);
INSERT INTO chart_tech_section (section, num, name) VALUES (0, 4, 'Overlays'), (1, 3, 'Indicators');
CREATE TABLE chart_tech (id TEXT PRIMARY KEY, type TEXT, title TEXT, sl_1_title TEXT, sl_1_init INTEGER, sl_1_max INTEGER,
  sl_2_title TEXT, sl_2_init INTEGER, sl_2_max INTEGER, sl_3_title TEXT, sl_3_init INTEGER, sl_3_max INTEGER);
INSERT INTO chart_tech VALUES
  ('0-0', 'SLSimpleMovAvg', 'Simple Moving Average', 'Period', 20, 200, NULL, 0, 0, NULL, 0, 0),
  ('0-1', 'SLExpoMovAvg', 'Exponential Moving Average', 'Period', 10, 200, NULL, 0, 0, NULL, 0, 0),
  ('0-2', 'SLBollingerBand', 'Bollinger Band', 'Period', 20, 200, 'Upper deviation', 2, 10, 'Lower deviation', 2, 10),
  ('0-3', 'SLParabolicSAR', 'Parabolic SAR', 'Acceleration (%)', 2, 20, 'Maximum (%)', 20, 100, NULL, 0, 0),
  ('1-0', 'SLRelativeStrIndex', 'RSI', 'Period', 14, 100, NULL, 0, 0, NULL, 0, 0),
  ('1-1', 'SLMovingAvgConvDiverg', 'MACD', 'Fast period', 12, 100, 'Slow period', 26, 100, 'Signal period', 9, 100),
  ('1-2', 'SLStochastic', 'Stochastic', 'Fast K', 14, 100, 'Slow K', 3, 100, 'Slow D', 3, 100);

-- Watch list counters, written at log-in; every text column holds encryptString output ('' decrypts to "").
CREATE TABLE watch_list_counter (watch_list_id TEXT, counter_code TEXT, exchange_code TEXT, counter_name TEXT,
  valid_ind TEXT, display_seq TEXT, col_1 TEXT DEFAULT '');

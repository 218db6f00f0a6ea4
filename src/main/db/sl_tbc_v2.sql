-- Bundled cache database: raw resource sl_tbc_v2 (built by tools/DbBuilder.java). The app copies it to
-- getDir("Org")/sl_tbc_v2 and files/sl_tbc_v2; log-in refreshes counter, bid_table and the reserved tables from the
-- broker (CounterCache) whenever the broker's CACHEVERSION is newer than table_cache_info.
-- Statements end with ";" at the end of a line.

CREATE TABLE system_profile (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO system_profile (key, value) VALUES ('db_version', '1.0');

-- Counters (search, lot sizes, names, currencies): col_1 "0" = stock (QUOTE), else index; col_2 chart symbol
-- ("" = code + chartexch suffix); col_3 currency.
CREATE TABLE counter (exchange_code TEXT, counter_code TEXT, counter_name TEXT, lot_size TEXT, mbs_type TEXT,
  security_type TEXT, group_id TEXT, col_1 TEXT, col_2 TEXT, col_3 TEXT);
INSERT INTO counter (exchange_code, counter_code, counter_name, lot_size, mbs_type, security_type, group_id, col_1, col_2,
  col_3) VALUES
  ('SGX', 'LCB', 'Lion City Bank', '100', 'A', 'EQ', 'FIN', '0', '', 'SGD'),
  ('SGX', 'HRT', 'Harbourfront Telecom', '100', 'A', 'EQ', 'TEL', '0', '', 'SGD'),
  ('SGX', 'MRP', 'Merlion Property REIT', '100', 'A', 'EQ', 'REI', '0', '', 'SGD'),
  ('SGX', 'STX', 'Straits Index', '1', 'A', 'IDX', 'IDX', '1', '', 'SGD'),
  ('HKG', 'PRL', 'Pearl River Holdings', '500', 'HKD', 'EQ', 'FIN', '0', '', 'HKD'),
  ('HKG', 'KWT', 'Kowloon Tech', '1000', 'HKD', 'EQ', 'TEC', '0', '', 'HKD');

-- Last counter-list update per exchange ("null" or none = fetch the whole list).
CREATE TABLE counter_update (exchange_code TEXT PRIMARY KEY, last_update_dt TEXT);

-- Local table name (or version key) -> stored version and the broker's table name.
CREATE TABLE table_cache_info (table_name TEXT PRIMARY KEY, table_version TEXT, server_table_name TEXT);
INSERT INTO table_cache_info (table_name, table_version, server_table_name) VALUES
  ('version_counter_list_cache', '1', 'COUNTER_LIST'),
  ('version_watchlist_cache', '1', 'WATCHLIST'),
  ('bid_table', '1', 'BID_TABLE'),
  ('reserved_table_5', '1', 'SECTOR');

-- Price steps: bid_value applies up to bid_range, per exchange and mbs_type (OrderLookup).
CREATE TABLE bid_table (exchange_code TEXT, bid_range TEXT, bid_value TEXT, mbs_type TEXT);
INSERT INTO bid_table (exchange_code, bid_range, bid_value, mbs_type) VALUES
  ('SGX', '0.2', '0.001', 'A'), ('SGX', '1', '0.005', 'A'), ('SGX', '99999', '0.01', 'A'),
  ('HKG', '0.25', '0.001', 'HKD'), ('HKG', '0.5', '0.005', 'HKD'), ('HKG', '10', '0.01', 'HKD'),
  ('HKG', '20', '0.02', 'HKD'), ('HKG', '100', '0.05', 'HKD');

-- Reserved tables, as CounterCache writes and the readers read them:
-- 1 order-type filters (exchange, identity, value), 2 settlement values (exchange, currency, value),
-- 3 quote delay in minutes per exchange, 4 auto-start settings per phone maker, 5 sector names (exchange, code, name),
-- 6 deep links (host+path, exchange, action BS/CI/DL, logic), 7 alert preferences (id, text, order, group text,
-- group code), 8 codes and descriptions.
CREATE TABLE reserved_table_1 (col_1 TEXT, col_2 TEXT, col_3 TEXT);
CREATE TABLE reserved_table_2 (col_1 TEXT, col_2 TEXT, col_3 TEXT);
CREATE TABLE reserved_table_3 (col_1 TEXT, col_2 TEXT);
INSERT INTO reserved_table_3 (col_1, col_2) VALUES ('SGX', '0'), ('HKG', '15');
CREATE TABLE reserved_table_4 (col_1 TEXT, col_2 TEXT, col_3 TEXT, col_4 TEXT, col_5 TEXT);
CREATE TABLE reserved_table_5 (col_1 TEXT, col_2 TEXT, col_3 TEXT);
INSERT INTO reserved_table_5 (col_1, col_2, col_3) VALUES
  ('SGX', 'FIN', 'Finance'), ('SGX', 'TEL', 'Telecommunications'), ('SGX', 'REI', 'Real Estate'),
  ('SGX', 'IDX', 'Indices'), ('HKG', 'FIN', 'Finance'), ('HKG', 'TEC', 'Technology');
CREATE TABLE reserved_table_6 (col_1 TEXT, col_2 TEXT, col_3 TEXT, col_4 TEXT);
INSERT INTO reserved_table_6 (col_1, col_2, col_3, col_4) VALUES
  ('stocktrader.example/trade', 'SGX', 'BS', '1'),
  ('stocktrader.example/quote', 'SGX', 'CI', '1');
CREATE TABLE reserved_table_7 (col_1 TEXT, col_2 TEXT, col_3 TEXT, col_4 TEXT, col_5 TEXT);
INSERT INTO reserved_table_7 (col_1, col_2, col_3, col_4, col_5) VALUES
  ('PRICE', 'Price alerts', '1', 'Market', '1'),
  ('ORDER', 'Order status', '1', 'Trading', '2'),
  ('MAIL', 'New messages', '2', 'Trading', '2');
CREATE TABLE reserved_table_8 (col_1 TEXT, col_2 TEXT);

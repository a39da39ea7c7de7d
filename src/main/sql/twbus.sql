-- Route database shipped as res/raw/twbus (copied by BusUnit, read by RouteDatabase).
-- Build: rm -f src/main/res/raw/twbus && sqlite3 src/main/res/raw/twbus < src/main/sql/twbus.sql
-- routes: routeId -1 means the route is keyed by routeCode; departure/destination are the
-- terminals of the back/forward directions; od replaces them in the list; searchKey O = other.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('zh_TW');
CREATE TABLE routes (region INTEGER NOT NULL, routeId INTEGER NOT NULL, routeCode TEXT, name TEXT NOT NULL,
    departure TEXT, destination TEXT, od TEXT, searchKey TEXT, city TEXT);
CREATE TABLE stops (region INTEGER NOT NULL, routeId INTEGER NOT NULL, direction INTEGER NOT NULL,
    seq INTEGER NOT NULL, stopId INTEGER NOT NULL, name TEXT NOT NULL, latitude REAL, longitude REAL);
CREATE TABLE tcprice (RouteName TEXT NOT NULL, PriceCode TEXT NOT NULL);

INSERT INTO routes (region, routeId, name, departure, destination, od, searchKey, city) VALUES
 (1, 1001, '1', '捷運公館站', '松山車站', NULL, NULL, '臺北市'),
 (1, 1002, '20', '民生社區', '捷運西門站', NULL, NULL, '臺北市'),
 (1, 1003, '307', '板橋', '撫遠街', '板橋 - 撫遠街（莒光幹線）', NULL, '臺北市'),
 (1, 1004, '紅3', '捷運行天宮站', '天母', NULL, NULL, '臺北市'),
 (1, 1005, '紅30', '捷運忠孝新生站', '捷運市政府站', NULL, NULL, '臺北市'),
 (1, 1006, '藍1', '捷運西門站', '捷運市政府站', NULL, NULL, '臺北市'),
 (1, 1007, '棕9', '捷運景美站', '捷運大坪林站', NULL, NULL, '臺北市'),
 (1, 1008, '綠11', '捷運士林站', '天母', NULL, NULL, '臺北市'),
 (1, 1009, '橘2', '捷運古亭站', '捷運萬芳醫院站', NULL, NULL, '臺北市'),
 (1, 1010, '小1', '捷運木柵站', '木柵國小', NULL, NULL, '臺北市'),
 (1, 1011, '市民小巴1', '捷運劍潭站', '至善園', NULL, NULL, '臺北市'),
 (1, 1012, '信義幹線', '捷運市政府站', '捷運大安森林公園站', NULL, NULL, '臺北市'),
 (1, 1013, 'F101', '捷運新店站', '安坑', NULL, NULL, '新北市'),
 (1, 1014, '跳蛙公車', '捷運景美站', '捷運大坪林站', NULL, NULL, '臺北市'),
 (1, 1015, '內科通勤專車15', '捷運西湖站', '內湖科技園區', NULL, NULL, '臺北市'),
 (1, 1016, '貓空左線', '捷運動物園站', '貓空', NULL, 'O', '臺北市'),
 (3, 3001, '1', '桃園', '中壢', NULL, NULL, '桃園市'),
 (3, 3002, '105', '桃園', '大溪', NULL, NULL, '桃園市'),
 (3, 3003, '5005', '中壢', '高鐵桃園站', NULL, NULL, '桃園市'),
 (3, 3004, 'L102', '龍潭', '石門水庫', NULL, NULL, '桃園市'),
 (5, 5001, '5', '臺中車站', '僑光科技大學', NULL, NULL, '臺中市'),
 (5, 5002, '12', '明德高中', '舊社公園', NULL, NULL, '臺中市'),
 (5, 5003, '30', '臺中車站', '榮總', NULL, NULL, '臺中市'),
 (5, 5004, '300', '臺中車站', '靜宜大學', NULL, NULL, '臺中市'),
 (5, 5005, '301', '臺中車站', '東海大學', NULL, NULL, '臺中市'),
 (5, 5006, '台灣大道專用道接駁', '臺中車站', '朝馬', NULL, NULL, '臺中市'),
 (7, 7001, '2', '臺南火車站', '安平', NULL, NULL, '臺南市'),
 (7, 7002, '紅1', '新營', '白河', NULL, NULL, '臺南市'),
 (7, 7003, '橘1', '佳里', '學甲', NULL, NULL, '臺南市'),
 (7, 7004, '藍1', '佳里', '七股', NULL, NULL, '臺南市'),
 (7, 7005, '棕1', '新市', '南科', NULL, NULL, '臺南市'),
 (7, 7006, '綠1', '新化', '左鎮', NULL, NULL, '臺南市'),
 (7, 7007, '黃1', '新化', '大內', NULL, NULL, '臺南市'),
 (7, 7008, 'H31', '高鐵臺南站', '臺南火車站', NULL, NULL, '臺南市'),
 (8, 8001, '0北', NULL, '高雄車站', NULL, NULL, '高雄市'),
 (8, 8002, '12', '金獅湖站', '前鎮站', NULL, NULL, '高雄市'),
 (8, 8003, '紅27', '捷運凹子底站', '高雄車站', NULL, NULL, '高雄市'),
 (8, 8004, '橘7', '捷運大寮站', '林園', NULL, NULL, '高雄市'),
 (8, 8005, '黃1', '捷運鳳山西站', '鳳山', NULL, NULL, '高雄市'),
 (8, 8006, '綠1', '捷運後驛站', '高雄車站', NULL, NULL, '高雄市'),
 (8, 8007, 'JOY公車', '捷運中央公園站', '旗津', NULL, NULL, '高雄市'),
 (8, 8008, '50五福幹線', '前鎮站', '鼓山輪渡站', NULL, NULL, '高雄市'),
 (8, 8009, 'E01', '高雄車站', '旗山', NULL, NULL, '高雄市'),
 (8, 8010, '哈瑪星文化公車', '鼓山輪渡站', '西子灣', NULL, 'O', '高雄市'),
 (10, 1815, '1815', '臺北', '金山', NULL, NULL, NULL),
 (10, 1610, '1610', '臺北', '高雄', NULL, NULL, NULL),
 (10, 9023, '9023', '臺北', '桃園', NULL, NULL, NULL),
 (0, 1, '101', NULL, NULL, '基隆火車站 - 八斗子', NULL, '基隆市'),
 (0, 2, '103', NULL, NULL, '基隆火車站 - 八堵', NULL, '基隆市'),
 (0, 3, '1', NULL, NULL, '新竹火車站 - 清華大學', NULL, '新竹市'),
 (0, 4, '5804', NULL, NULL, '苗栗 - 南庄', NULL, '苗栗縣'),
 (0, 5, '6933', NULL, NULL, '彰化 - 鹿港', NULL, '彰化縣'),
 (0, 6, '7211', NULL, NULL, '嘉義火車站 - 北港', NULL, '嘉義市'),
 (0, 7, '8201', NULL, NULL, '屏東 - 墾丁', NULL, '屏東縣'),
 (0, 8, '1121', NULL, NULL, '花蓮火車站 - 太魯閣', NULL, '花蓮縣');
INSERT INTO routes (region, routeId, routeCode, name, od, city) VALUES
 (0, -1, 'ILA-G1', '綠1', '宜蘭轉運站 - 羅東轉運站', '宜蘭縣');

INSERT INTO stops VALUES
 (1, 1003, 0, 1, 10301, '板橋公車站', 25.0136, 121.4627),
 (1, 1003, 0, 2, 10302, '捷運府中站', 25.0086, 121.4595),
 (1, 1003, 0, 3, 10303, '捷運西門站', 25.0421, 121.5081),
 (1, 1003, 0, 4, 10304, '撫遠街', 25.0559, 121.5707),
 (1, 1003, 1, 1, 10304, '撫遠街', 25.0559, 121.5707),
 (1, 1003, 1, 2, 10303, '捷運西門站', 25.0421, 121.5081),
 (1, 1003, 1, 3, 10302, '捷運府中站', 25.0086, 121.4595),
 (1, 1003, 1, 4, 10301, '板橋公車站', 25.0136, 121.4627),
 (5, 5004, 0, 1, 50401, '臺中車站', 24.1372, 120.6869),
 (5, 5004, 0, 2, 50402, '國立自然科學博物館', 24.1572, 120.6660),
 (5, 5004, 0, 3, 50403, '臺中市政府', 24.1617, 120.6469),
 (5, 5004, 0, 4, 50404, '靜宜大學', 24.2256, 120.5800),
 (5, 5004, 1, 1, 50404, '靜宜大學', 24.2256, 120.5800),
 (5, 5004, 1, 2, 50403, '臺中市政府', 24.1617, 120.6469),
 (5, 5004, 1, 3, 50402, '國立自然科學博物館', 24.1572, 120.6660),
 (5, 5004, 1, 4, 50401, '臺中車站', 24.1372, 120.6869),
 (8, 8003, 0, 1, 80301, '捷運凹子底站', 22.6568, 120.3027),
 (8, 8003, 0, 2, 80302, '美麗島站', 22.6314, 120.3019),
 (8, 8003, 0, 3, 80303, '高雄車站', 22.6394, 120.3025),
 (8, 8003, 1, 1, 80303, '高雄車站', 22.6394, 120.3025),
 (8, 8003, 1, 2, 80302, '美麗島站', 22.6314, 120.3019),
 (8, 8003, 1, 3, 80301, '捷運凹子底站', 22.6568, 120.3027);

INSERT INTO tcprice VALUES
 ('5 臺中車站-僑光科技大學', '1005'),
 ('12 明德高中-舊社公園', '1012'),
 ('300 臺中車站-靜宜大學', '1300'),
 ('301 臺中車站-東海大學', '1301');

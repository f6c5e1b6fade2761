-- Initial data of a new database: one statement a line (InitializeUtils).
-- The preferences row: no STUN server, logging off.
INSERT INTO preferences (_id, stun_server, enable_logging) VALUES (1, '', 0);
-- Codecs in order of preference; _id is the engine's AudioCodecInfo.Codec value.
INSERT INTO codecs_wifi (_id, name, position, preferences_id) VALUES (45, 'OPUS', 0, 1);
INSERT INTO codecs_wifi (_id, name, position, preferences_id) VALUES (3, 'G722', 1, 1);
INSERT INTO codecs_wifi (_id, name, position, preferences_id) VALUES (1, 'G711U', 2, 1);
INSERT INTO codecs_wifi (_id, name, position, preferences_id) VALUES (2, 'G711A', 3, 1);
INSERT INTO codecs_wifi (_id, name, position, preferences_id) VALUES (21, 'TEL_EVENT', 4, 1);
INSERT INTO codecs_data (_id, name, position, preferences_id) VALUES (45, 'OPUS', 0, 1);
INSERT INTO codecs_data (_id, name, position, preferences_id) VALUES (10, 'G729', 1, 1);
INSERT INTO codecs_data (_id, name, position, preferences_id) VALUES (15, 'GSM', 2, 1);
INSERT INTO codecs_data (_id, name, position, preferences_id) VALUES (1, 'G711U', 3, 1);
INSERT INTO codecs_data (_id, name, position, preferences_id) VALUES (21, 'TEL_EVENT', 4, 1);

-- activity feed
INSERT INTO events (id, name, timezone) VALUES ('1', 'TechConf 2026', 'Europe/Berlin');
INSERT INTO modules (eventid, moduletypeid, enabled, shareoption) VALUES ('1', '103', '1', '1');
INSERT INTO modules (eventid, moduletypeid, enabled, shareoption) VALUES ('1', '105', '1', '0');
INSERT INTO activityfeedsettings (eventid, disable_likes, disable_comments) VALUES ('1', '0', '0');
INSERT INTO votingpolls (id, eventid, title, showinactivityfeed, isactive, startdate, enddate) VALUES ('1', '1', 'Which talk did you like best?', 1, 1, '0000-00-00 00:00:00', '0000-00-00 00:00:00');

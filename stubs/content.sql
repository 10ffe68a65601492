-- Ask a question
INSERT INTO sessions (id, eventid, name) VALUES ('qa1', '1', 'Opening keynote');
INSERT INTO sessions (id, eventid, name) VALUES ('qa2', '1', 'Panel: the future of events');
INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES ('sp1', '1', 'Ada', 'Lovelace', 1);
INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES ('sp2', '1', 'Grace', 'Hopper', 1);
INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES ('sp3', '1', 'Alan', 'Turing', 0);
INSERT INTO speakers (id, eventid, firstname, name, allowQandA) VALUES ('sp4', '1', 'Edsger', 'Dijkstra', 1);
INSERT INTO speaker_session (speakerid, sessionid) VALUES ('sp1', 'qa1');
INSERT INTO speaker_session (speakerid, sessionid) VALUES ('sp2', 'qa1');
INSERT INTO speaker_session (speakerid, sessionid) VALUES ('sp3', 'qa1');
INSERT INTO speaker_session (speakerid, sessionid) VALUES ('sp4', 'qa2');
-- activity feed
INSERT INTO events (id, name, timezone) VALUES ('1', 'TechConf 2026', 'Europe/Berlin');
INSERT INTO modules (eventid, moduletypeid, enabled, shareoption) VALUES ('1', '103', '1', '1');
INSERT INTO modules (eventid, moduletypeid, enabled, shareoption) VALUES ('1', '105', '1', '0');
INSERT INTO activityfeedsettings (eventid, disable_likes, disable_comments) VALUES ('1', '0', '0');
INSERT INTO votingpolls (id, eventid, title, showinactivityfeed, isactive, startdate, enddate) VALUES ('1', '1', 'Which talk did you like best?', 1, 1, '0000-00-00 00:00:00', '0000-00-00 00:00:00');

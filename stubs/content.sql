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
-- Floor plan
INSERT INTO launchers (id, eventid, moduletypeid, title) VALUES ('launcher-72', '1', '72', 'Floor plan');
INSERT INTO map (id, eventid, parentId, title, imageurl, width, height, x1, y1) VALUES
 ('1', '1', '0', 'Ground floor', 'http://localhost:8080/images/floorplan_ground.png', '1200', '900', NULL, NULL),
 ('2', '1', '1', 'First floor', 'http://localhost:8080/images/floorplan_first.png', '1200', '900', '1050', '750');
INSERT INTO mapv2 (id, mapid, zoomlevel, imageurl) VALUES ('1-200', '1', '200', 'http://localhost:8080/images/floorplan_ground_200.png');
INSERT INTO exhibitors (id, eventid, mapid, name, x1, y1) VALUES
 ('e1', '1', '1', 'Acme Robotics', '300', '380'),
 ('e2', '1', '1', 'Bean Bar Coffee', '900', '380'),
 ('e3', '1', '1', 'Cloud Nine Software', '300', '700'),
 ('e4', '1', '2', 'Dynamo Energy', '300', '380'),
 ('e5', '1', '2', 'Espresso Lab', '900', '380'),
 ('e6', '1', '0', 'Online only Ltd', '0', '0');
INSERT INTO sessions (id, eventid, name, mapid, xpos, ypos) VALUES ('s1', '1', 'Opening keynote', '1', '600', '180');
INSERT INTO groups (id, eventid, parentid, name) VALUES
 ('g0', '1', '0', 'exhibitorcategories'),
 ('g1', '1', 'g0', 'Food and drink'),
 ('g2', '1', 'g0', 'Technology');
INSERT INTO groupitems (id, groupid, itemid, itemtable) VALUES
 ('gi1', 'g1', 'e2', 'exhibitor'), ('gi2', 'g1', 'e5', 'exhibitor'),
 ('gi3', 'g2', 'e1', 'exhibitor'), ('gi4', 'g2', 'e3', 'exhibitor'), ('gi5', 'g2', 'e4', 'exhibitor');
INSERT INTO indoor_routing_points (id, eventid, mapid, x, y) VALUES
 ('p1', '1', '1', 300, 450), ('p2', '1', '1', 600, 450), ('p3', '1', '1', 900, 450), ('p4', '1', '1', 300, 760),
 ('p5', '1', '1', 600, 750), ('p6', '1', '1', 1050, 750),
 ('q1', '1', '2', 300, 450), ('q2', '1', '2', 600, 450), ('q3', '1', '2', 900, 450), ('q5', '1', '2', 600, 750), ('q6', '1', '2', 1050, 750);
INSERT INTO indoor_routing_paths (id, eventid, startpointid, endpointid) VALUES
 ('r1', '1', 'p1', 'p2'), ('r2', '1', 'p2', 'p3'), ('r3', '1', 'p2', 'p5'), ('r4', '1', 'p4', 'p5'), ('r5', '1', 'p5', 'p6'),
 ('r6', '1', 'p6', 'q6'), ('r7', '1', 'q6', 'q5'), ('r8', '1', 'q5', 'q2'), ('r9', '1', 'q2', 'q1'), ('r10', '1', 'q2', 'q3');

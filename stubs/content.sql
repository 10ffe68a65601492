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

CREATE TABLE Odvs (odv_type TEXT, id TEXT, name TEXT, place_name TEXT, stateless TEXT, coord_X REAL, coord_Y REAL, omc INTEGER, placeID INTEGER);
CREATE TABLE FavoriteOdvs (odv INTEGER NOT NULL, name TEXT);
CREATE TABLE FavoriteTrips (origin INTEGER NOT NULL, destination INTEGER NOT NULL, name TEXT);
CREATE TABLE LastOdvs (odv INTEGER NOT NULL, last_used_timestamp TEXT);
CREATE TABLE LastTrips (origin INTEGER NOT NULL, destination INTEGER NOT NULL, last_used_timestamp TEXT);

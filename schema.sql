-- The table that TicketHistory reads and writes; version and build hold the A.B and C.D halves.
create table if not exists history (
	version varchar(50),
	build varchar(50),
	ticket varchar(50),
	commit varchar(100),
	publishable int,
	assigned_by varchar(100),
	assigned_on date
);

create table if not exists optin (
	optin_id bigserial primary key,
	token text,
	user_agent text,
	create_date timestamp,
	update_date timestamp
);

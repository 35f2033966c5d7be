create table users (id int primary key, name varchar(50));
create table roles (id int primary key, name varchar(50));
create table teams (id int primary key, name varchar(50));

insert into users (id, name) values (1, 'alice'), (2, 'bob');
insert into roles (id, name) values (1, 'admin'), (2, 'guest');
insert into teams (id, name) values (1, 'red'), (2, 'blue');

-- Schema of the pharma sales data services: the four tables that the DAOs read and write.

CREATE TABLE IF NOT EXISTS salesmen (
  id BIGINT NOT NULL PRIMARY KEY,
  fname VARCHAR(100),
  lname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS addresses (
  id BIGINT NOT NULL PRIMARY KEY,
  physician_id BIGINT,
  addr_line_1 VARCHAR(200),
  addr_line_2 VARCHAR(200),
  city VARCHAR(100),
  state VARCHAR(50),
  zip BIGINT,
  phone VARCHAR(50),
  office_mgr_name VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS visit_schedule (
  id BIGINT NOT NULL PRIMARY KEY,
  salesman_id BIGINT,
  address_id BIGINT,
  scheduled_date DATETIME
);

-- No key of its own: a schedule may have several visits rows.
CREATE TABLE IF NOT EXISTS visits (
  visit_schedule_id BIGINT,
  visit_date DATETIME,
  contact_name VARCHAR(100),
  comments VARCHAR(1000)
);

-- The tables and columns that DataService reads and writes. Times are epoch seconds.
CREATE TABLE IF NOT EXISTS tenants (
	id BIGINT PRIMARY KEY,
	deletionTime BIGINT NOT NULL DEFAULT 0,
	freedomEnabled TINYINT NOT NULL DEFAULT 1,
	allowEmailsOnCall TINYINT NOT NULL DEFAULT 0,
	allowChatsOnCall TINYINT NOT NULL DEFAULT 0,
	allowCallsOnChat TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tenant_resources (
	tenantid BIGINT NOT NULL,
	resource_type INT NOT NULL,
	current_server BIGINT NOT NULL,
	PRIMARY KEY (tenantid, resource_type)
);

CREATE TABLE IF NOT EXISTS profiles (
	Id BIGINT PRIMARY KEY,
	tenantId BIGINT NOT NULL,
	name VARCHAR(255),
	groupId BIGINT,
	ASenable TINYINT NOT NULL DEFAULT 0,
	AShistoricalAgeForAgentMatchInDays DOUBLE NOT NULL DEFAULT 0,
	ASbackToQueueTimeInMinutesForChat DOUBLE NOT NULL DEFAULT 0,
	ASbackToQueueTimeInMinutesForEmail DOUBLE NOT NULL DEFAULT 0,
	ASbackToQueueTimeInMinutesForSocial DOUBLE NOT NULL DEFAULT 0,
	emailStarvation INT NOT NULL DEFAULT 0,
	chatStarvation INT NOT NULL DEFAULT 0,
	socialStarvation INT NOT NULL DEFAULT 0,
	deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS `groups` (
	id BIGINT PRIMARY KEY,
	tenantId BIGINT NOT NULL,
	name VARCHAR(255),
	five9id BIGINT,
	deletionTime BIGINT NOT NULL DEFAULT 0
);

-- mediaType: chat 1000, email 2000, case 6000, social networks below 1000.
-- workedById: 0 free, 1 reserved by the ACD, otherwise the agent working it.
CREATE TABLE IF NOT EXISTS socialitems (
	id VARCHAR(64) PRIMARY KEY,
	tenantId BIGINT NOT NULL,
	socialItemId VARCHAR(255),
	mediaType INT NOT NULL,
	submediaType INT NOT NULL DEFAULT 0,
	groupId BIGINT,
	profileId BIGINT,
	relevancy DOUBLE NOT NULL DEFAULT 0,
	startTime BIGINT NOT NULL DEFAULT 0,
	datePublished BIGINT NOT NULL DEFAULT 0,
	assignedTime BIGINT NOT NULL DEFAULT 0,
	workedById BIGINT NOT NULL DEFAULT 0,
	wasResponded TINYINT NOT NULL DEFAULT 0,
	initialVideo TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS socialitems_ext (
	socialitems_id VARCHAR(64) PRIMARY KEY,
	lastAgentId BIGINT
);

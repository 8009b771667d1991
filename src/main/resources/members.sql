-- Tables read by crutils.getOwner, getRecips and getRecipsByMemberID.
CREATE TABLE IF NOT EXISTS members (
    membername    VARCHAR(255),
    memberid      VARCHAR(64),
    prefix        VARCHAR(255),
    businessemail VARCHAR(255),
    techemail     VARCHAR(255),
    programcodes  TEXT,
    membertype    VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS xRelationships (
    relativeA VARCHAR(64),
    relativeB VARCHAR(64),
    actions   VARCHAR(255)
);

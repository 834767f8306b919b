-- Data behind the stand-in BI server's subject area, loaded by nqcmd and the BVT stand-in.
CREATE TABLE "Sales" ("Region" VARCHAR(20), "Product" VARCHAR(20), "Revenue" INT);
INSERT INTO "Sales" VALUES ('East', 'Tea', 120), ('East', 'Coffee', 80), ('West', 'Tea', 45), ('West', 'Coffee', 150);

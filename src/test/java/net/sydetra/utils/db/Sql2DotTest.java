package net.sydetra.utils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Sql2DotTest
{
    /**
     * A fresh temporary directory is created for each test and removed afterwards, so the output
     * files from main never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stores the SQL as UTF-8 in the temporary folder; newFile fails if the name is already taken
     * in this test.
     */
    private File write(String name, String sql) throws Exception
    {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), sql.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Renders DOT entirely in memory, so each parsing case runs without touching disk.
     */
    private String dot(String sql) throws Exception
    {
        Sql2Dot graph = new Sql2Dot();
        graph.parseSql(new StringReader(sql));
        StringWriter out = new StringWriter();
        graph.toDot(out);
        return out.toString();
    }

    @Test
    public void mainWritesDotBesideEachFileAndSkipsMissing() throws Exception
    {
        File first = write("company.sql",
                "create table business (\n"
              + "  id int primary key,\n"
              + "  name varchar(40)\n"
              + ");\n"
              + "create table employee (\n"
              + "  id int,\n"
              + "  name varchar(40),\n"
              + "  business_id int references business(id)\n"
              + ");\n");
        // This file is never created, so main must skip it and still process the path after it.
        File missing = new File(tmp.getRoot(), "missing.sql");
        File second = write("city.sql", "create table city (\n  id int,\n  zip varchar(5)\n);\n");

        Sql2Dot.main(new String[] { first.getPath(), missing.getPath(), second.getPath() });

        // The output name is the input path with ".dot" appended, e.g. company.sql becomes
        // company.sql.dot.
        String out = read(new File(first.getPath() + ".dot"));
        assertTrue(out.contains("label = \"<f0> business| <f1> id| <f2> name\""));
        assertTrue(out.contains("label = \"<f0> employee| <f1> id| <f2> name| <f3> business_id\""));
        // f0 is the table name, so employee's third column business_id is f3, and business.id is
        // f1.
        assertTrue(out.contains("\"employee\":f3 -> \"business\":f1"));
        assertFalse(new File(missing.getPath() + ".dot").exists());
        assertTrue(read(new File(second.getPath() + ".dot")).contains("label = \"<f0> city| <f1> id| <f2> zip\""));
    }

    @Test
    public void parsingRules() throws Exception
    {
        // Mixes three comment styles, including one after a table name and one between columns.
        String out = dot(
                "-- a comment\n"
              + "/* another */\n"
              + "// and another\n"
              + "create table business -- the companies\n"
              + "(\n"
              + "  id int,\n"
              + "  -- inside\n"
              + "  name varchar(40)\n"
              + ");\n"
              + "create table employee (\n"
              + "  id int,\n"
              + "  business_id int,\n"
              + "  boss int,\n"
              + "  primary key (id, business_id),\n"
              + "  foreign key (business_id) references business(id)\n"
              + "  FOREIGN KEY (boss) REFERENCES employee(id)\n"
              + ");\n");
        assertTrue(out.contains("label = \"<f0> business| <f1> id| <f2> name\""));
        // The primary key and foreign key clause lines add no fields, so boss is still f3.
        assertTrue(out.contains("label = \"<f0> employee| <f1> id| <f2> business_id| <f3> boss\""));
        assertTrue(out.contains("\"employee\":f2 -> \"business\":f1"));
        // A foreign key to its own table draws an edge back to the same record.
        assertTrue(out.contains("\"employee\":f3 -> \"employee\":f1"));

        out = dot("CREATE TABLE Author (\n  id INT PRIMARY KEY\n);\n"
                + "CREATE TABLE book (\n  id INT,\n  author_id INT REFERENCES Author(id),\n  PRIMARY KEY (id)\n);\n");
        assertTrue(out.contains("label = \"<f0> book| <f1> id| <f2> author_id\""));
        // The edge target is lowercase "author" even though the table is declared as Author.
        assertTrue(out.contains("\"book\":f2 -> \"author\":f1"));
        // Counts arrows: one "->" splits the text into two pieces, giving 1.
        assertEquals(1, out.split("->").length - 1);

        // Covers "if not exists", trailing table options, a semicolon on its own line and a
        // reference to an undeclared table.
        out = dot("create table if not exists business ( -- the companies\n  id int,\n  name varchar(40)\n) engine=innodb;\n"
                + "create table if not exists employee (\n  id int,\n  business_id int references business(id),\n"
                + "  city_id int references city(id)\n)\n;\n"
                + "create table note (\n  id int,\n  emp_bid int references employee(business_id)\n);\n");
        assertTrue(out.contains("label = \"<f0> business| <f1> id| <f2> name\""));
        assertTrue(out.contains("label = \"<f0> employee| <f1> id| <f2> business_id| <f3> city_id\""));
        assertTrue(out.contains("label = \"<f0> note| <f1> id| <f2> emp_bid\""));
        assertTrue(out.contains("\"employee\":f2 -> \"business\":f1"));
        // A reference to a non-id column points at that column's field, here employee.business_id
        // at f2.
        assertTrue(out.contains("\"note\":f2 -> \"employee\":f2"));
    }
}

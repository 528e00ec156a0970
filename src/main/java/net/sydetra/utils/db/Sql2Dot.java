package net.sydetra.utils.db;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Sql2Dot: reads sql files and output a graphviz .dot file.<p>
 * - supports multiple tables<br>
 * - detects columns with foreign keys<br>
 *<p>
 * Usage: net.sydetra.utils.db.Sql2Dot <filename[s]><br>
 *<br>
 *  * filename[s]:  one or more sql files<br>
 *  * output is in the same directory as filename with .dot extension<br>
 */

public class Sql2Dot 
{
    /** main hash map with all tables from the sql file */
    private HashMap db;

    /** string constant for simplicity */
    private final String LIST = "__LIST__";

    /**
     * constructor will set up tables structure
     */
    Sql2Dot()
    {
        // Table names are lowercased, so they never equal the uppercase LIST key that shares this
        // map.
        db = new HashMap();
        db.put (LIST, new LinkedList() );
    }

    /**
     * print debug message to standard error
     */
    private void debug( String in )
    {
        System.err.println("debug: " + in );
    }

    /**
     * checks if a line is a comment
     */
    private boolean isComment (String in)
    {
        in = in.trim();

        if (in.startsWith ("/*")) return true;
        // Lines starting with "*" are treated as the middle lines of block comments.
        if (in.startsWith ("*")) return true;
        if (in.startsWith ("//")) return true;
        if (in.startsWith ("--")) return true;

        return false;
    }

    /** 
     * reads each file line by line and parse sql
     * @param in reader (file)
     */
    public void parseSql ( Reader in )
    {
        String table="";
        String field="";

        BufferedReader reader = new BufferedReader( in );

        /* hash map to keep track of fields (field number within table).
         * will be used to give more information when creating the dot
         * file.
         */
        Hashtable fieldNumberHt = new Hashtable(); 

        try {
            int fieldNumber=0;
            String line="", cline="";
            HashMap tmpMap=null;

            while ((line=reader.readLine())!= null) {
                if (isComment(line)) continue;

                // The lowercased copy is used only for detection and the table name; field names
                // come from the original line and keep their case.
                cline = line.toLowerCase();

                if (cline.indexOf("create table") >= 0) {

                    StringTokenizer st = new StringTokenizer (cline, "\t ()");

                    st.nextToken(); // create
                    st.nextToken(); // table
                    table = st.nextToken().trim();
                    // "create table if not exists x" yields the tokens if, not, exists, x, so two
                    // more tokens are skipped to reach the name.
                    if (table.equals("if")) { st.nextToken(); st.nextToken(); table = st.nextToken().trim(); } // if not exists
                    debug("Found table: " + table );

                    //start inserting fields for that new table
                    db.put (table, new HashMap());
                    ((LinkedList)db.get (LIST)).add(table); // keep track of order inside where tables were defined
                    debug("Insert table: " + table);
                    ((HashMap)db.get (table)).put (LIST, new LinkedList() ); // to keep track of order in which fields were defined

                    // check if there are comments before '('
                    String token = st.hasMoreTokens() ? st.nextToken() : "";
                    // If the token after the table name is a comment and no "(" comes before it on
                    // this line, the "(" is taken to be on the next line, so that line is skipped
                    // before fields are read.
                    if ((isComment(token)) && (cline.lastIndexOf("(", cline.indexOf(token)) < 0))
                        line=reader.readLine();

                    fieldNumber = 0;

                    // Fields are read until a line that starts with ")" once trimmed.
                    while ( ! (line=reader.readLine()).trim().startsWith(")")) {
                        String rTable=null;
                        String rField=null;
                        boolean primary=false;
                        st = new StringTokenizer (line);

                        if (st.hasMoreTokens()) { 
                            field = st.nextToken().trim();
                            // Comment lines inside the table body are skipped without taking a
                            // field number.
                            if (isComment (field)) continue;

                            debug("Found field: " + field );
                            // Every non-comment line counts, including "primary key" and "foreign
                            // key" lines, so later columns may skip numbers.
                            fieldNumber++;
                            
                            // populate fields hash map
                            fieldNumberHt.put( table + "." + field, new Integer(fieldNumber));

                            // if current field is a reference
                            while (st.hasMoreTokens()) {
                                String aux = st.nextToken();

                                if (isComment(aux)) break;

                                if ( aux.equalsIgnoreCase("references")) {
                                    // extract the logical column from foreign key
                                    if (field.equalsIgnoreCase("foreign")) {
                                        primary=true;
                                        StringTokenizer fkSt = new StringTokenizer (line);
                                        fkSt.nextToken(); // foreign
                                        fkSt.nextToken("("); // key
                                        // For "foreign key (business_id) references business(id)",
                                        // the whitespace, "(" and "()" delimiters give "foreign",
                                        // " key " and then linkColumn "business_id".
                                        String linkColumn = fkSt.nextToken("()").trim(); // foreign key column name. example 'foreign key (business_id) - here linkColumn=business_id'

                                        debug("Real field:  " + linkColumn);
                                        field = linkColumn;
                                    }
                                    if ( ! field.equalsIgnoreCase("primary")) { //avoiding CASE: primary key( id_p, id_m )
                                        // With "customer_id int references customers(id)," the "("
                                        // delimiter gives " customers", and switching to ")" then
                                        // gives "(id", so substring(1) leaves rField "id".
                                        rTable = st.nextToken("(").trim().toLowerCase();
                                        aux = st.nextToken(")");
                                        rField = aux.substring(1).trim();
                                        debug("Found reference to: " + rTable + "(" + rField + ")");
                                    }
                                }
                            }

                            // CASE: primary key( id_p, id_m )
                            if ( field.equalsIgnoreCase("primary") )
                                primary=true;

                            // field references another table
                            if ( ( rTable!=null ) ) {

                                // Constraint lines reuse the number recorded for the named column
                                // and replace its Integer entry, so the edge leaves that column's
                                // own port.
                                if ( primary )
                                    {
                                    /* foreign key constraints reuse the number of the already defined field */
                                    tmpMap = new HashMap();
                                    tmpMap.put ("rTable", rTable);
                                    tmpMap.put ("rField", rField);
                                    tmpMap.put ("fieldNumber", fieldNumberHt.get( table + "." + field ) );
                                    ((HashMap)db.get(table)).put ( field, tmpMap);
                                }
                                else 
                                    {
                                    tmpMap = new HashMap();
                                    tmpMap.put ("rTable", rTable);
                                    tmpMap.put ("rField", rField);
                                    tmpMap.put ("fieldNumber", new Integer(fieldNumber));
                                
                                    ((HashMap)db.get(table)).put ( field, tmpMap);
                                    debug("Insert field[" + fieldNumber + "]: " + field + " -> " + rTable + "(" + rField + ")");
                                }
                            }

                            else //no constraint - just add field name
                                {
                                ((HashMap)db.get(table)).put ( field, new Integer(fieldNumber) );
                                debug("Insert field[" + fieldNumber + "]:" + field );
                                
                            }

                            // Constraint lines are left out of the order list, so a column shows
                            // once in the record even when a later line adds a reference to it.
                            if (!primary) ((LinkedList)((HashMap)db.get (table)).get (LIST)).add(field); // add field to list with order
                        }
                    } //end fields
                } //found table
            } // end reading file

            reader.close();

        } catch (Exception e) {
            // Whatever was parsed before the exception stays in db, and main still writes it out.
            e.printStackTrace();
        }
    }

    /**
     * main method to create file.dot: one record node per table and
     * one edge per reference between tables
     */
    public void toDot (Writer out) throws IOException
    {
        HashMap fields = null;
        HashMap properties = null;
        String fieldName = null;
        Object objFieldProperties = null;
        String table = null;
        String rTable = null;
        String rField = null;
        Iterator listItr;
        Iterator fieldItr;
        Integer fieldNumber;
        Integer rFieldNumber;


        StringBuffer everything = new StringBuffer();
        StringBuffer tables = new StringBuffer();
        StringBuffer edges = new StringBuffer();
        int edgeId=0;

        everything.append("digraph g {\n" +
                          "size=\"10,7.5\"\n" +
                          ";ratio=\"auto\"\n" +
                          ";page=\"8.5,11\";\n" +
                          "graph [\n" +
                          "rankdir = \"LR\"\n" +
                          "];\n" +
                          "node [fontsize = \"16\"\n" +
                          "shape = \"ellipse\"\n" +
                          "];\n" +
                          "edge [\n" +
                          "];\n");

        /* tables */
        listItr = ((LinkedList)db.get(LIST)).listIterator (0);

        while (listItr.hasNext()) {

            table = (String) listItr.next();
            fields = (HashMap) db.get (table);
            debug(table);
            tables.append ( "\"" + table + "\" [\n" ); 
            // Port f0 is the table name and fields are numbered from 1, so the two never clash.
            tables.append ( "label = \"" + "<f0> " + table );

            // fields
            fieldItr = ((LinkedList)fields.get (LIST)).listIterator (0);

            while (fieldItr.hasNext()) {

                fieldName = (String) fieldItr.next();
                objFieldProperties = fields.get (fieldName);

                // An Integer marks a plain column, while a map marks a column that references
                // another table.
                if (objFieldProperties instanceof Integer) {
                    fieldNumber = (Integer)objFieldProperties;
                    debug("  " + fieldNumber + "  " + fieldName);
                }
                else //reference to other table
                    {
                    // Edge ids run on across all tables, starting at 1.
                    edgeId++;

                    properties =  (HashMap) objFieldProperties;           
                    fieldNumber = (Integer)properties.get ("fieldNumber");
                    rTable =  (String) properties.get ("rTable");
                    rField =  (String) properties.get ("rField");
                        
                    debug ("Referencing " + table + "." + fieldName + " to " +
                            rTable + "." + rField);

                    objFieldProperties = db.get(rTable) == null ? null : ((HashMap)db.get(rTable)).get (rField);
                    // The target column may be stored as a plain Integer or, if it references
                    // something itself, as a map holding its number.
                    rFieldNumber = (Integer) (objFieldProperties instanceof HashMap ? ((HashMap)objFieldProperties).get ("fieldNumber") : objFieldProperties);

                    // generate edge for relation
                    edges.append("\"" + table + "\":f" + fieldNumber + " -> \"" +
                                 rTable + "\":f" + rFieldNumber 
                                 + " [\n" +
                                 "id = " + edgeId + "\n" +
                                 "];\n");

                    debug("  " + fieldNumber + "  " + fieldName + " references "  + rTable + "(" + rField + ")" );

                }
                // writing fields nodes
		tables.append ( "| <f" + fieldNumber +
				"> " + fieldName );
            }
            // The record label reads like "<f0> orders| <f1> id| <f2> customer_id".
            tables.append ( "\"\n" +
                            "shape = \"record\"\n];\n" );
        }

        Writer output = new PrintWriter(out);
        // All nodes are written before any edge, and the closing brace ends the digraph.
        output.write ( everything.toString() + tables.toString() + edges.toString() + "}" );
        output.flush();
        // Closing the PrintWriter also closes the writer passed in.
        output.close();
    }

    /**
     * prints out help message
     */
    private static void showHelp() 
    {
        System.out.print("\nUsage: net.sydetra.utils.db.Sql2Dot <filename[s]>\n\n" +
                         "  - filename[s]:  one or more sql files\n" +
                         "  - output is in the same directory as filename with .dot extension\n\n");
    }

    /**
     * main<br>
     *<br>
     * @param args command line arguments
     */
    public static void main( String args[] ) {
        String filePath=null;

        // With no arguments the help text is shown and the process exits with status 1.
        if (args.length<1) { showHelp(); System.exit(1); }

        for (int i=0; i<args.length; i++) {
            filePath = args[i];
            try {
                FileReader ifile = new FileReader( filePath );
                Sql2Dot graph = new Sql2Dot();
                graph.parseSql( ifile );
                // Output sits next to the input with ".dot" appended, so schema.sql becomes
                // schema.sql.dot.
                graph.toDot( new FileWriter(filePath +".dot") );
            }
            catch (FileNotFoundException e) {
                // A missing file is reported and the remaining files are still processed.
                System.err.println("File not found, skipping: " + filePath);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Stand-in for the CSV reader the journal import uses (com.csv.CsvReader): hands on to opencsv 2.3.
 * Backslashes are read as plain text (no escape character), so every row CsvWriter writes comes
 * back unchanged, except that a carriage return inside a field comes back as a line feed (opencsv
 * 2.3 reads line by line).
 */
package com.csv;

import java.io.IOException;
import java.io.Reader;

import au.com.bytecode.opencsv.CSVReader;

public class CsvReader {

    private final CSVReader reader;

    public CsvReader(Reader source) {
        reader = new CSVReader(source, ',', '"', '\0');
    }

    /** The next row's fields, or null at the end. */
    public String[] readNext() throws IOException {
        return reader.readNext();
    }

    public void close() throws IOException {
        reader.close();
    }
}

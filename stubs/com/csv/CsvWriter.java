/*
 * Stand-in for the CSV writer the journal export and the Drive backup use (com.csv.CsvWriter):
 * hands on to opencsv 2.3. Each call writes one row; CsvReader reads it back unchanged.
 */
package com.csv;

import java.io.IOException;
import java.io.Writer;

import au.com.bytecode.opencsv.CSVWriter;

public class CsvWriter {

    private final CSVWriter writer;

    public CsvWriter(Writer target) {
        writer = new CSVWriter(target);
    }

    public void write(String[] fields) {
        writer.writeNext(fields);
    }

    public void writeNext(String[] fields) {
        writer.writeNext(fields);
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void close() throws IOException {
        writer.close();
    }
}

/*
 * Static helpers for strings of '0', '1' and '2' characters, where '2' marks a position open to
 * either value, and for loading FASTA data as text lines. The loaders turn a path into a File,
 * expand a directory into its FASTA-suffixed children, and gather the kept lines of every file
 * read into one list. LINUX_OS is set once when the class loads.
 */
package utilities;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StaticUtils {
    /**
     * True when the os.name system property contains "linux" in any letter case; it is fixed after
     * class initialisation.
     */
    public static boolean LINUX_OS;
    static
    {
        if (System.getProperty("os.name").toLowerCase().contains("linux"))
            LINUX_OS = true;
        else
            LINUX_OS = false;
    }

    public static String compliment(String haplotype, String genotype)
    {
        StringBuilder compliment = new StringBuilder();
        // The loop runs over the haplotype's length, so genotype must be at least as long. At each
        // '2' the haplotype bit is inverted ('1' gives '0', any other character gives '1');
        // elsewhere the genotype character is copied, e.g. haplotype "101" with genotype "212"
        // gives "010".
        for (int i=0; i<haplotype.length(); i++)
        {
            if (genotype.charAt(i) == '2')
            {
                compliment.append((haplotype.charAt(i) == '1'? '0': '1'));
            }
            else
            {
                compliment.append(genotype.charAt(i));
            }
        }
        return compliment.toString();
    }

    public static List<String> loadFASTA(String filename) throws IOException
    {
        File file = new File(filename);
        return loadFASTA(file);
    }
    
    public static List<String> loadFASTA(File file) throws IOException
    {
        List<String> seqs = new ArrayList<>();
        String[] children;
        // A directory yields the sequences of all its FASTA files; a plain file is read directly
        if ((children = file.list(new FASTAFilter())) != null)
        {
            // Children come back in whatever order File.list returns them, which is not guaranteed
            // to be sorted, so the concatenation order of sequences can vary.
            for (int i=0; i<children.length; i++)
            {
                seqs.addAll(extractSequences(new File(file, children[i]).getPath()));
            }
            return seqs;
        }
        seqs.addAll(extractSequences(file));
        return seqs;
    }
    
    private static class FASTAFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name) {
            // Matching is by suffix only and is case-sensitive, so "x.FA" is rejected; is_fasta
            // checks the same suffix set.
            if (name.endsWith(".fa") || name.endsWith(".fasta") || name.endsWith(".fna") || name.endsWith(".ffn") || name.endsWith(".faa") || name.endsWith(".frn"))
                return true;
            return false;
        }
        
    } 
    
    public static boolean is_fasta(String name)
    {
        if (name.endsWith(".fa") || name.endsWith(".fasta") || name.endsWith(".fna") || name.endsWith(".ffn") || name.endsWith(".faa") || name.endsWith(".frn"))
            return true;
        return false;
    } 

    private static Collection<? extends String> extractSequences(String filename) throws IOException {
        File file = new File(filename);
        return extractSequences(file);
    }
    public static boolean consistent(String genotype, String haplotype)
    {
        // Positions holding '2' match anything; every other position must equal the haplotype's
        // character, and haplotype must be at least as long as genotype.
        for (int i=0; i<genotype.length();i++)
        {
            if (genotype.charAt(i) != '2' && genotype.charAt(i) != haplotype.charAt(i))
                return false;
        }
        return true;
    }

    private static Collection<? extends String> extractSequences(File file) throws IOException {
        FileInputStream f = null;
        DataInputStream in = null;
        BufferedReader fastaReader = null;
        List<String> seqs = new ArrayList<>();
        try
        {
            f = new FileInputStream(file);
            in = new DataInputStream(f);
            fastaReader = new BufferedReader(new InputStreamReader(in)); 
            String line;
            while ((line = fastaReader.readLine()) != null)
            {
                // Blank or whitespace-only lines and lines starting with '#' are dropped; every
                // other line, whatever it starts with, becomes its own entry.
                if (!line.trim().equals("") && !line.startsWith("#"))
                    seqs.add(line);
            }
            return seqs;
        }
        finally
        {
            // Runs whether reading succeeds or throws, so the file handle is released either way.
            if (fastaReader != null)
                fastaReader.close();
            if (in != null)
                in.close();
            if (f != null)
                f.close();
        }
    }
}

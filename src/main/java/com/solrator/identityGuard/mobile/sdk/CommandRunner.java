/*
 * Runs a RootCheckCommand's argument array as a separate process and collects its standard output
 * line by line.
 */
package com.solrator.identityGuard.mobile.sdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

class CommandRunner
{
    public ArrayList<String> runCommand(RootCheckCommand command)
    {
        Process process;
        try
        {
            process = Runtime.getRuntime().exec(command.arguments);
        }
        catch (Exception e)
        {
            // A failed launch returns null, while a read failure keeps the lines read so far, so
            // callers must tell these two results apart.
            return null;
        }
        BufferedReader buffReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        ArrayList<String> lines = new ArrayList<String>();
        try
        {
            while ((line = buffReader.readLine()) != null)
            {
                lines.add(line);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        process.destroy();
        return lines;
    }
}

package com.draredex.plugin.account;

import com.sshtools.j2ssh.io.ByteArrayReader;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class MyOpen3spAccount {
   
    private String username;
    private String fullname;
    private String group;
    private String email;
    private List roles = new Vector();

    /**
     * The blob fields are read in a fixed order: username, full name, group, email, a role count,
     * then that many role strings.
     */
    public MyOpen3spAccount(byte[] blob) throws IOException {
        ByteArrayReader bar = new ByteArrayReader(blob);
        username = bar.readString();
        fullname = bar.readString();
        group = bar.readString();
        email = bar.readString();
        // The count is narrowed to int. A value above Integer.MAX_VALUE becomes negative, and then
        // no roles are read.
        int r = (int) bar.readInt();
        for(int i=0;i<r;i++) {
            roles.add(bar.readString());
        }
        
    }    

    /**
     * Get the username
     *
     * @return user name
     */
    public String getUsername() {
        return username;
    }

    /**
     * Get the full name
     *
     * @return full name
     */
    public String getFullname() {
        return fullname;
    }

    /**
     * Get the group
     *
     * @return group
     */
    public String getGroup() {
        return group;
    }
    
    /**
     * Get the email
     *
     * @return email address
     */
    public String getEmail() {
        return email;
    }
  
    /**
     * Get roles 
     *
     * @return roles
     */
    public List getRoles() {
        return roles;
    }    
}

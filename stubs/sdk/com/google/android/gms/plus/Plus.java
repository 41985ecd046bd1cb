/*
 * Stand-in for Google+ sign-in. The signed-in user is one local user whose id, name and picture
 * come from the settings stub.signin.id, stub.signin.name and stub.signin.picture.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
    public static final GoogleApiClient.Api API = new GoogleApiClient.Api();
    public static final GoogleApiClient.Scope SCOPE_PLUS_LOGIN = new GoogleApiClient.Scope();

    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    static String setting(String name, String def) {
        return System.getProperty("stub.signin." + name, def);
    }

    public static class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return new Person(setting("id", "local-user"), setting("name", "Local User"),
                    setting("picture", System.getProperty("clinicalsense.server", "http://localhost:8089") + "/files/user.png"));
        }
    }

    public static class Account {
        public String getAccountName(GoogleApiClient client) {
            return setting("id", "local-user") + "@localhost";
        }
    }
}

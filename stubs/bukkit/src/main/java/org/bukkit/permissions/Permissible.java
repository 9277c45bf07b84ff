// Stand-in for Bukkit's org.bukkit.permissions.Permissible: permission checks by name.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean isPermissionSet(String name);

    boolean hasPermission(String name);
}

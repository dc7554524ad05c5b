package models

// Значения совпадают с SQL-типом weapontype
enum class WeaponType {
    /**
     * Any rename or new constant must also change the SQL type.
     */
    HAMMER,
    SHOTGUN,
    BAT
}

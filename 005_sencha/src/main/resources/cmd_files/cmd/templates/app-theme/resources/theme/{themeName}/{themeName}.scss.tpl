/* Theme {themeName}<tpl if="extendName">, extending {extendName}</tpl>: compiles to {themeName}.css */
$base-color: #157fcc;

body {
    color: $base-color;
}

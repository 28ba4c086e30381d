/* Theme {themeName}<tpl if="extendName">, extending {extendName}</tpl>: compiles to {themeName}.css ("sencha theme build -theme-name {themeName}") */
$base-color: #157fcc;

body {
    color: $base-color;
}

.x-btn {
    border: 1px solid darken($base-color, 10%);
    border-radius: 3px;
    background: linear-gradient(to bottom, lighten($base-color, 20%), $base-color);
}

.x-panel-header {
    border: 1px solid darken($base-color, 10%);
    background: $base-color;
}

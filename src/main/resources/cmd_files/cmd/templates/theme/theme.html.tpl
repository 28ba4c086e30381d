<!DOCTYPE html>
<!--
    Theme page made by "theme generate": the page "theme build" (or "theme capture") renders. It loads the
    framework ({sdkPath}) and the theme's style sheet ({cssPath}). Each element with a data-slicer
    attribute is measured and cut into images by the build; the attribute names the images as
    <output path>/<folder>/<filename>-corners.gif, -sides.gif and -bg.gif. Keep the elements in the top
    left corner of the page (the build uses the space right of 1500 and below 2000 pixels).
-->
<html>
<head>
    <meta charset="UTF-8">
    <title>Theme</title>
    <link rel="stylesheet" type="text/css" href="{cssPath}">
    <script type="text/javascript" src="{sdkPath}/ext-all.js"></script>
    <style type="text/css">
        body { margin: 0; padding: 10px; background: transparent; }
        .slice { position: relative; margin: 0 0 20px 0; }
    </style>
</head>
<body>
    <div class="x-btn x-btn-default-small slice" style="width: 80px; height: 24px;"
         data-slicer='{"folder": "btn", "filename": "btn-default-small", "xtype": "button", "ui": "default"}'></div>
    <div class="x-panel-header x-panel-header-default slice" style="width: 200px; height: 26px;"
         data-slicer='{"folder": "panel-header", "filename": "panel-header-default", "xtype": "panel", "ui": "default"}'></div>
    <div class="x-window x-window-default slice" style="width: 200px; height: 100px;"
         data-slicer='{"folder": "window", "filename": "window-default", "xtype": "window", "ui": "default", "floating": true}'></div>
    <div class="x-tip x-tip-default slice" style="width: 120px; height: 40px;"
         data-slicer='{"folder": "tip", "filename": "tip-default", "xtype": "tooltip", "ui": "default", "floating": true}'></div>
</body>
</html>

<!DOCTYPE HTML>
<html>
<head>
    <meta charset="UTF-8">
    <title>Theme {themeName}</title>
    <!-- the page the theme's images are sliced from: each element with a data-slicer attribute, styled by
         the theme's CSS, becomes <folder>/<filename>-corners.gif, -sides.gif and -bg.gif; keep them in
         the top left corner of the page -->
    <link rel="stylesheet" href="{themeName}.css">
    <script src="../../../{frameworkPath}/ext.js"></script>
    <style>
        body { margin: 0; padding: 10px; background: transparent; }
        .slice { position: relative; margin: 0 0 20px 0; }
    </style>
</head>
<body>
    <div class="x-btn x-btn-default-small slice" style="width: 80px; height: 24px;"
         data-slicer='{"folder": "btn", "filename": "btn-default-small"}'></div>
    <div class="x-panel-header x-panel-header-default slice" style="width: 200px; height: 26px;"
         data-slicer='{"folder": "panel-header", "filename": "panel-header-default"}'></div>
</body>
</html>

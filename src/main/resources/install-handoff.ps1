# Windows installer hand-off, started elevated by WindowsUpgrade.handOff while the app exits:
# waits for the app to end, removes the installed AnyNetGo, installs -Msi quietly (a verbose log
# to -LogPath when given), then starts -AppPath again when given.
param(
    [Parameter(Mandatory = $true)][string]$Msi,
    [string]$LogPath,
    [string]$AppPath
)

$name = if ($AppPath) { [IO.Path]::GetFileNameWithoutExtension($AppPath) } else { 'AnyNetGo' }
Wait-Process -Name $name -Timeout 60 -ErrorAction SilentlyContinue

$uninstallKeys = @(
    'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\*',
    'HKLM:\SOFTWARE\WOW6432Node\Microsoft\Windows\CurrentVersion\Uninstall\*',
    'HKCU:\Software\Microsoft\Windows\CurrentVersion\Uninstall\*'
)
Get-ItemProperty $uninstallKeys -ErrorAction SilentlyContinue |
    Where-Object { $_.DisplayName -eq 'AnyNetGo' -and $_.PSChildName -like '{*}' } |
    ForEach-Object { Start-Process msiexec.exe -ArgumentList '/x', $_.PSChildName, '/qn', '/norestart' -Wait }

$installArgs = @('/i', ('"{0}"' -f $Msi), '/qn', '/norestart')
if ($LogPath) { $installArgs += @('/l*v', ('"{0}"' -f $LogPath)) }
$install = Start-Process msiexec.exe -ArgumentList $installArgs -Wait -PassThru

if ($AppPath -and (Test-Path $AppPath)) { Start-Process $AppPath }
exit $install.ExitCode
